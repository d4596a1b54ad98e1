#!/usr/bin/env python3
"""Regenerates the pom's flat dependency list (see BUILD notes in the README).
Maven cannot take the AAR graph as published, so this walks the POMs itself: highest version of
each group:artifact wins, compile and runtime scopes only, packaging read from each POM.
Usage: python3 build/deps.py build/deps-top.txt > list; paste the list between the pom's markers
(lines: group:artifact:version[:scope][:pin]; a pinned version is never raised)"""
import os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

M2 = os.path.expanduser("~/.m2/repository")
NS = "{http://maven.apache.org/POM/4.0.0}"

def path(g, a, v):
    return os.path.join(M2, *g.split("."), a, v, f"{a}-{v}.pom")

def fetch(coords):
    """Downloads the POMs of coords (set of (g, a, v)) with one Maven run."""
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                   "<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                   "</exclusion></exclusions></dependency>" for g, a, v in sorted(coords))
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, "pom.xml"), "w") as f:
            f.write("<project xmlns='http://maven.apache.org/POM/4.0.0'><modelVersion>4.0.0</modelVersion>"
                    "<groupId>x</groupId><artifactId>x</artifactId><version>1</version>"
                    f"<dependencies>{deps}</dependencies></project>")
        subprocess.run(["mvn", "-q", "-B", "-fae", "dependency:resolve"], cwd=d,
                       stdout=sys.stderr, stderr=sys.stderr)

def version_of(spec):
    spec = spec.strip()
    m = re.match(r"^[\[(]([^,\])]*)", spec)
    return m.group(1).strip() if m else spec

class Pom:
    def __init__(self, g, a, v):
        root = ET.parse(path(g, a, v)).getroot()
        t = lambda e, n: (e.findtext(NS + n) or "").strip()
        self.packaging = t(root, "packaging") or "jar"
        self.props = {"project.version": v, "project.groupId": g, "version": v}
        for p in root.findall(f"{NS}properties/*"):
            self.props[p.tag[len(NS):]] = (p.text or "").strip()
        self.parent = None
        par = root.find(NS + "parent")
        if par is not None:
            self.parent = (t(par, "groupId"), t(par, "artifactId"), t(par, "version"))
        self.managed, self.imports = {}, []
        for d in root.findall(f"{NS}dependencyManagement/{NS}dependencies/{NS}dependency"):
            if t(d, "scope") == "import":
                self.imports.append((t(d, "groupId"), t(d, "artifactId"), t(d, "version")))
            self.managed[(t(d, "groupId"), t(d, "artifactId"))] = t(d, "version")
        self.deps = []
        for d in root.findall(f"{NS}dependencies/{NS}dependency"):
            if t(d, "optional") == "true" or t(d, "scope") in ("test", "provided", "system", "import"):
                continue
            self.deps.append((t(d, "groupId"), t(d, "artifactId"), t(d, "version"), t(d, "type")))

    def sub(self, s):
        return re.sub(r"\$\{([^}]+)\}", lambda m: self.props.get(m.group(1), m.group(0)), s)

def main():
    top = [l.strip().split(":") for l in open(sys.argv[1]) if l.strip() and not l.startswith("#")]
    best, scope, poms = {}, {}, {}
    def newer(v1, v2):
        key = lambda v: [int(x) if x.isdigit() else -1 for x in re.split(r"[.-]", v)]
        return key(v1) > key(v2)
    pinned = set()
    for g, a, v, *rest in top:
        best[(g, a)] = v
        scope[(g, a)] = rest[0] if rest and rest[0] != "pin" else "compile"
        if "pin" in rest:
            pinned.add((g, a))
    missing = set()
    while True:
        need = {(g, a, v) for (g, a), v in best.items()
                if not os.path.exists(path(g, a, v)) and (g, a, v) not in missing}
        if need:
            fetch(need)
            for c in need:
                if not os.path.exists(path(*c)):
                    fetch({c})
                if not os.path.exists(path(*c)):
                    missing.add(c)
                    print("not served:", ":".join(c), file=sys.stderr)
        changed = False
        for (g, a), v in list(best.items()):
            if (g, a, v) in poms or not os.path.exists(path(g, a, v)):
                continue
            p = Pom(g, a, v)
            chain, q = [p], p
            while q.parent and os.path.exists(path(*q.parent)):
                q = Pom(*q.parent)
                chain.append(q)
            if q.parent:
                if q.parent in missing:
                    continue
                changed = True
                fetch({q.parent})
                if not os.path.exists(path(*q.parent)):
                    missing.add(q.parent)
                continue
            for c in reversed(chain[1:]):
                for k, val in c.props.items():
                    p.props.setdefault(k, val)
                for k, val in c.managed.items():
                    p.managed.setdefault(k, val)
            for c in chain:
                for bom in c.imports:
                    bom = tuple(p.sub(x) for x in bom)
                    if not os.path.exists(path(*bom)):
                        fetch({bom})
                    if os.path.exists(path(*bom)):
                        for k, val in Pom(*bom).managed.items():
                            p.managed.setdefault(k, val)
            poms[(g, a, v)] = p
            for dg, da, dv, dt in p.deps:
                dg, da = p.sub(dg), p.sub(da)
                dv = version_of(p.sub(dv or p.managed.get((dg, da), "")))
                if not dv or "$" in dv:
                    continue
                if (dg, da) not in best or (newer(dv, best[(dg, da)]) and (dg, da) not in pinned):
                    best[(dg, da)] = dv
                    changed = True
                if scope.get((g, a)) == "compile" or (dg, da) not in scope:
                    if scope.get((dg, da)) != "compile":
                        scope[(dg, da)] = scope.get((g, a), "compile")
                        changed = True
        if not changed and not need:
            break
    for (g, a), v in sorted(best.items()):
        p = poms.get((g, a, v))
        pk = p.packaging if p else "?"
        if pk == "pom":
            continue
        t = "<type>aar</type>" if pk == "aar" else ""
        sc = "" if scope[(g, a)] == "compile" else f"<scope>{scope[(g, a)]}</scope>"
        print(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}{sc}"
              "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")

main()
