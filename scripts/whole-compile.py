#!/usr/bin/env python3
"""Compiles the whole of src/main/java, not only scripts/include.txt, and prints the errors counted per folder.

Kotlin compiles first (it reads the Java sources); where it fails, javac still compiles the Java
sources on their own so that their errors are counted too (those that need Kotlin classes then count
as errors as well). The full messages go to target/whole-compile.log.
Usage: python3 scripts/whole-compile.py [BUILD_DIR]   (from the project's root; BUILD_DIR defaults to target)
"""
import collections, glob, os, re, subprocess, sys

T = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else "target"
os.makedirs(T, exist_ok=True)
log = open(os.path.join(T, "whole-compile.log"), "w")
r = subprocess.run(["mvn", "-B", "-Pwhole", "compile", "-Dbuild.dir=" + os.path.abspath(T), "-Dkotlin.compiler.incremental=false"],
                   capture_output=True, text=True)
log.write(r.stdout)
errors = []
for m in re.finditer(r"^(?:\[ERROR\] )?(?:e: )?(?:file:)?//\S*?staged-sources/(\S+?\.kt):(\d+):\d+ (.*)$", r.stdout, re.M):
    errors.append((m.group(1), m.group(2) + " " + m.group(3)))
errors = list(dict.fromkeys(errors))  # Maven prints each Kotlin error twice
if not errors:
    for m in re.finditer(r"^\[ERROR\] \S*?staged-sources/(\S+?\.java):\[(\d+),\d+\] (.*)$", r.stdout, re.M):
        errors.append((m.group(1), m.group(2) + " " + m.group(3)))
    errors = list(dict.fromkeys(errors))
else:
    cpfile = os.path.join(os.path.abspath(T), "classpath.txt")
    subprocess.run(["mvn", "-q", "-B", "-Dbuild.dir=" + os.path.abspath(T), "dependency:build-classpath",
                    "-Dmdep.outputFile=" + cpfile], capture_output=True, text=True)
    cp = open(cpfile).read().strip()
    java = glob.glob(os.path.join(T, "staged-sources", "**", "*.java"), recursive=True)
    out = os.path.join(T, "whole-javac")
    os.makedirs(out, exist_ok=True)
    j = subprocess.run(["javac", "-proc:none", "-nowarn", "-Xmaxerrs", "100000", "-d", out, "-cp",
                        cp + os.pathsep + os.path.join(T, "classes")] + java, capture_output=True, text=True)
    log.write(j.stderr)
    for m in re.finditer(r"^\S*?staged-sources/(\S+?\.java):\d+: error: (.*)$", j.stderr, re.M):
        errors.append((m.group(1), m.group(2)))
if r.returncode and not errors:
    sys.exit("the build failed before compiling:\n" + r.stdout[-3000:])
per = collections.Counter(os.path.dirname(f) for f, _ in errors)
files = collections.defaultdict(set)
for f, _ in errors:
    files[os.path.dirname(f)].add(f)
for d, n in sorted(per.items()):
    print(f"{n:6d} errors in {len(files[d]):4d} files  {d}")
print(f"{len(errors):6d} errors in all, "
      f"{len({f for f, _ in errors})} files; full log: {os.path.join(T, 'whole-compile.log')}")
