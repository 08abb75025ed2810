#!/usr/bin/env python3
"""Computes the flat dependency list of the build from scripts/deps-roots.txt and writes it into
pom.xml between the markers <!-- deps:begin --> and <!-- deps:end -->.

Maven puts no AAR on a class path, and many Android POMs name their AAR dependencies without
<type>aar</type>, so the build lists every artifact of the closure itself, each with its real type
and an exclusion of *:*; the highest requested version of each artifact wins. POMs are fetched
level by level with `mvn dependency:resolve` on a throw-away POM that asks for them as type pom.
"""
import os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

HERE = os.path.dirname(os.path.abspath(__file__))
REPO = os.path.expanduser("~/.m2/repository")
NS = "{http://maven.apache.org/POM/4.0.0}"
SKIP = set()
EXCL = "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"


def vkey(v):
    return [int(p) if p.isdigit() else p for p in re.split(r"[.\-]", v)]


def newer(a, b):
    try:
        return vkey(a) > vkey(b)
    except TypeError:
        return a > b


def pom_path(g, a, v):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.pom")


def fetch(coords, kind="pom"):
    coords = [c for c in coords if kind != "pom" or not os.path.exists(pom_path(*c))]
    if not coords:
        return
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                   f"<type>{kind if kind == 'pom' else t[0]}</type>{EXCL}</dependency>" for g, a, v, *t in coords)
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, "pom.xml"), "w") as f:
            f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                    f'<groupId>t</groupId><artifactId>t</artifactId><version>1</version><dependencies>{deps}'
                    '</dependencies></project>')
        r = subprocess.run(["mvn", "-q", "-B", "dependency:resolve"], cwd=d, capture_output=True, text=True)
        if r.returncode:
            sys.exit(r.stdout[-3000:])


def text(e, tag):
    x = e.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None


def load(g, a, v):
    """Returns (packaging, properties, managed versions, dependencies) of a POM, parents folded in."""
    root = ET.parse(pom_path(g, a, v)).getroot()
    props, managed = {}, {}
    parent = root.find(NS + "parent")
    if parent is not None:
        pc = (text(parent, "groupId"), text(parent, "artifactId"), text(parent, "version"))
        fetch([pc])
        _, pp, pm, _ = load(*pc)
        props.update(pp); managed.update(pm)
        props["project.parent.version"] = pc[2]
    props.update({"project.version": v, "version": v, "project.groupId": g})
    for p in root.findall(f"{NS}properties/*"):
        props[p.tag.replace(NS, "")] = (p.text or "").strip()
    sub = lambda s: re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s or "")
    for d in root.findall(f"{NS}dependencyManagement/{NS}dependencies/{NS}dependency"):
        dc = (sub(text(d, "groupId")), sub(text(d, "artifactId")), sub(text(d, "version")))
        if text(d, "scope") == "import":
            fetch([dc])
            managed.update(load(*dc)[2])
        else:
            managed[dc[:2]] = dc[2]
    deps = []
    for d in root.findall(f"{NS}dependencies/{NS}dependency"):
        if (sub(text(d, "groupId")), sub(text(d, "artifactId"))) in SKIP or text(d, "scope") in ("test", "provided", "system") or text(d, "optional") == "true":
            continue
        dg, da = sub(text(d, "groupId")), sub(text(d, "artifactId"))
        dv = sub(text(d, "version")) or managed.get((dg, da))
        dv = re.sub(r"^\[([^,\]]+)[,\]].*", r"\1", dv or "")
        deps.append((dg, da, dv))
    return sub(text(root, "packaging")) or "jar", props, managed, deps


def main():
    roots = {"main": [], "test": []}
    for line in open(os.path.join(HERE, "deps-roots.txt")):
        line = line.split("#")[0].split()
        if line and line[0].startswith("!"):
            SKIP.add(tuple(line[0][1:].split(":")))
        elif line:
            roots[line[1] if len(line) > 1 else "main"].append(tuple(line[0].split(":")))
    pinned = {(g, a): v for g, a, v in roots["main"] + roots["test"]}
    best = {}
    main_arts = closure(roots["main"], pinned, best)
    test_arts = [x for x in closure(roots["test"], pinned, best) if x[:2] not in {m[:2] for m in main_arts}]
    fetch(main_arts + test_arts, kind="artifact")
    lines = [f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
             + (f"<type>{t}</type>" if t == "aar" else "") + (f"<scope>{sc}</scope>" if sc else "") + EXCL
             + "</dependency>" for arts, sc in ((main_arts, None), (test_arts, "test")) for g, a, v, t in arts]
    pom = os.path.join(HERE, "..", "pom.xml")
    s = open(pom).read()
    s = re.sub(r"(<!-- deps:begin -->\n).*?(\s*<!-- deps:end -->)", lambda m: m.group(1) + "\n".join(lines) + m.group(2), s, flags=re.S)
    open(pom, "w").write(s)
    print(len(main_arts), "main and", len(test_arts), "test artifacts")


def closure(frontier, pinned, best):
    seen = set()
    while frontier:
        fetch(frontier)
        nxt = []
        for g, a, v in frontier:
            v = pinned.get((g, a), v)
            if (g, a) in best and not newer(v, best[(g, a)][0]):
                continue
            pack, _, _, deps = load(g, a, v)
            best[(g, a)] = (v, pack)
            seen.add((g, a))
            nxt += deps
        top = {}
        for g, a, v in nxt:
            v = pinned.get((g, a), v)
            if ((g, a) not in top or newer(v, top[(g, a)])) and ((g, a) not in best or newer(v, best[(g, a)][0])):
                top[(g, a)] = v
        frontier = sorted((g, a, v) for (g, a), v in top.items())
    return sorted((g, a, best[(g, a)][0], "aar" if best[(g, a)][1] == "aar" else "jar")
                  for g, a in seen if best[(g, a)][1] != "pom")


if __name__ == "__main__":
    main()
