/*
 * Holds two files, a name and a listener until run is called, then passes them unchanged to
 * WallRepository.postWallEntry, source file first and target file second.
 */
package app.store.tasks;

import app.auth.ResponseListener;

import java.io.File;

public final class FileOperationTask implements Runnable {
  public final WallRepository owner;
  public final File sourceFile;
  public final File targetFile;
  public final String name;
  public final ResponseListener listener;

  @Override
  public final void run() {
    WallRepository handler = this.owner;
    File source = this.sourceFile;
    File target = this.targetFile;
    String entryName = this.name;
    ResponseListener responseListener = this.listener;
    // Every field is final and set once in the constructor, so each run of the same instance makes
    // the same call.
    handler.postWallEntry(source, target, entryName, responseListener);
  }

  public FileOperationTask(WallRepository owner, File sourceFile, File targetFile, String name, ResponseListener listener) {
    super();
    this.owner = owner;
    this.sourceFile = sourceFile;
    this.targetFile = targetFile;
    this.name = name;
    this.listener = listener;
  }
}
