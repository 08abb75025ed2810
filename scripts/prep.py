#!/usr/bin/env python3
"""The build's prep step (Maven's generate-sources): makes the AARs usable without Android's build tools.

- Each AAR of target/aars.txt (written by maven-dependency-plugin) gives its classes.jar and libs/*.jar
  to target/classes, its assets to target/merged-assets and its res/ to target/aar/NAME/res, rewritten
  so that Debian's aapt v10 can link it (see BUILD-NOTES: ids, styleable formats, forward @id
  references, macros, -v30+ folders, percentage dimens, android attrs that API 29 lacks).
- aapt links src/main/res with them against framework-res.apk into target/resources.ap_ and R.java;
  R's nested classes lose `final`, and each library package gets an R whose nested classes extend
  the app's, so that library bytecode finds its fields. They are compiled into target/classes.
- The classes of the test AARs (androidx.test) go to target/test-classes.
- target/test-classes/com/android/tools/test_config.properties tells Robolectric where all that is.
Usage: prep.py FRAMEWORK_RES_APK [BUILD_DIR]   (run from the project's root)
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = sys.argv[1]
ROOT = os.getcwd()
T = sys.argv[2] if len(sys.argv) > 2 else os.path.join(ROOT, "target")
APP = "pl.mkonferencja.kikeevents"
CLASSES, AARS, ASSETS, GEN = (os.path.join(T, d) for d in ("classes", "aar", "merged-assets", "gen"))
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")


def framework_attrs():
    cache = os.path.join(T, "framework-attrs.txt")
    if not os.path.exists(cache):
        out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
        open(cache, "w").write("\n".join(sorted(set(re.findall(r"android:attr/(\w+)", out)))))
    return set(open(cache).read().split())


def fix_values(s, known):
    s = re.sub(r"<id\s+name=\"([^\"]+)\"\s*(/>|>\s*</id>)", r'<item type="id" name="\1"/>', s)
    s = re.sub(r"<dimen\s+name=\"([^\"]+)\"\s*>\s*([-\d.]+%)\s*</dimen>",
               r'<item type="dimen" format="fraction" name="\1">\2</item>', s)

    def styleable(m):
        body = re.sub(r"<attr\b[^>]*\bname=\"android:(\w+)\"[^>]*/>", lambda a: f'<attr name="android:{a.group(1)}"/>',
                      m.group(0))
        return re.sub(r"<attr\s+name=\"android:(\w+)\"\s*/>",
                      lambda a: a.group(0) if a.group(1) in known else
                      f'<attr name="android_{a.group(1)}" format="float|reference"/>', body)
    s = re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, s, flags=re.S)
    return re.sub(r"<item\s+name=\"android:(\w+)\"[^>]*>.*?</item>",
                  lambda m: m.group(0) if m.group(1) in known else "", s, flags=re.S)


def fix_xml(s, known):
    s = s.replace('="@id/', '="@+id/')
    return re.sub(r"\s+android:(\w+)=\"[^\"]*\"", lambda m: m.group(0) if m.group(1) in known else "", s)


def unpack(aar, known):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(AARS, name)
    stamp = os.path.join(out, ".done")
    if os.path.exists(stamp):
        return out
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(CLASSES)
    res = os.path.join(out, "res")
    if os.path.isdir(res):
        macros = {}
        for f in glob.glob(os.path.join(res, "values*", "*.xml")):
            for n, v in re.findall(r"<macro\s+name=\"([^\"]+)\"\s*>(.*?)</macro>", open(f).read(), re.S):
                macros[n] = v.strip()
        for d in os.listdir(res):
            q = re.search(r"-v(\d+)$", d)
            if q and int(q.group(1)) >= 30:
                shutil.rmtree(os.path.join(res, d))
                continue
            for f in glob.glob(os.path.join(res, d, "*.xml")):
                s = open(f, encoding="utf-8").read()
                s = re.sub(r"\s*<macro\s+name=\"[^\"]+\"\s*>.*?</macro>", "", s, flags=re.S)
                s = re.sub(r"@macro/(\w+)", lambda m: macros.get(m.group(1), m.group(0)), s)
                s = fix_values(s, known) if d.startswith("values") else fix_xml(s, known)
                open(f, "w", encoding="utf-8").write(s)
    open(stamp, "w").close()
    return out


def package_of(folder):
    return ET.parse(os.path.join(folder, "AndroidManifest.xml")).getroot().get("package")


def order(aars):
    """Dependents before their dependencies, as aapt gives the first -S folder precedence."""
    deps = {}
    names = {os.path.basename(a).rsplit("-", 1)[0]: a for a in aars}
    for a in aars:
        pom = open(a[:-4] + ".pom", encoding="utf-8").read()
        deps[a] = [names[n] for n in re.findall(r"<artifactId>([^<]+)</artifactId>", pom) if n in names]
    done, out = set(), []

    def visit(a):
        if a not in done:
            done.add(a)
            for d in deps[a]:
                visit(d)
            out.append(a)
    for a in aars:
        visit(a)
    return out[::-1]


def main():
    os.makedirs(CLASSES, exist_ok=True)
    known = framework_attrs()
    aars = [a for a in open(os.path.join(T, "aars.txt")).read().strip().split(os.pathsep) if a]
    for a in aars:
        if "/androidx/test/" in a:  # test libraries: classes only, on the test class path
            with zipfile.ZipFile(a) as z:
                with z.open("classes.jar") as j, zipfile.ZipFile(j) as c:
                    c.extractall(os.path.join(T, "test-classes"))
    aars = [a for a in aars if "/androidx/test/" not in a]
    folders = [unpack(a, known) for a in order(aars)]
    shutil.rmtree(ASSETS, ignore_errors=True)
    os.makedirs(ASSETS)
    for src in [os.path.join(ROOT, "src/main/assets")] + [os.path.join(f, "assets") for f in folders]:
        if os.path.isdir(src):
            shutil.copytree(src, ASSETS, dirs_exist_ok=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
           "-S", os.path.join(ROOT, "src/main/res")]
    for f in folders:
        if os.path.isdir(os.path.join(f, "res")):
            cmd += ["-S", os.path.join(f, "res")]
    cmd += ["-A", ASSETS, "-J", GEN, "-F", os.path.join(T, "resources.ap_")]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit("aapt failed:\n" + r.stderr[-6000:])
    rj = os.path.join(GEN, *APP.split("."), "R.java")
    s = open(rj).read().replace("public static final class", "public static class")
    open(rj, "w").write(s)
    kinds = re.findall(r"public static class (\w+)", s)
    for pkg in sorted({package_of(f) for f in folders} - {APP, None}):
        d = os.path.join(GEN, *pkg.split("."))
        os.makedirs(d, exist_ok=True)
        body = "".join(f"    public static class {k} extends {APP}.R.{k} {{}}\n" for k in kinds)
        open(os.path.join(d, "R.java"), "w").write(f"package {pkg};\n\npublic final class R {{\n{body}}}\n")
    sources = glob.glob(os.path.join(GEN, "**", "R.java"), recursive=True)
    r = subprocess.run(["javac", "-nowarn", "-d", CLASSES, "--release", "17"] + sources, capture_output=True, text=True)
    if r.returncode:
        sys.exit("javac of R failed:\n" + r.stderr[-3000:])
    cfg = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    open(os.path.join(cfg, "test_config.properties"), "w").write(
        f"android_merged_manifest={MANIFEST}\nandroid_merged_assets={ASSETS}\n"
        f"android_resource_apk={os.path.join(T, 'resources.ap_')}\nandroid_custom_package={APP}\n")


if __name__ == "__main__":
    main()
