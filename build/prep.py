#!/usr/bin/env python3
"""The steps the Android Gradle plugin would take, run by the pom before kapt and kotlinc:
the filtered source tree, AAR classes onto every class path, resources through Debian's aapt2 (R classes
for the app and each library), the merged manifest, view bindings, Robolectric's test config and the
backend stand-in's TLS files. Usage: prep.py BASEDIR TARGET "EXCLUDES" (paths under the app package)."""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

base, target, excludes = sys.argv[1], sys.argv[2], set(sys.argv[3].split())
APP = "ralbenor.com.au.ralbenor"
FW = "/usr/share/android-framework-res/framework-res.apk"
A = "{http://schemas.android.com/apk/res/android}"
work, gen = os.path.join(target, "prep"), os.path.join(target, "generated-sources")
os.makedirs(work, exist_ok=True)


def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit(f"{' '.join(cmd[:3])} failed:\n{r.stdout}{r.stderr}")
    return r.stdout


def fresh(path):
    shutil.rmtree(path, ignore_errors=True)
    os.makedirs(path)
    return path


# 1. Sources: src/main/java without the excluded files, as links.
src, pkg = os.path.join(base, "src/main/java"), "ralbenor/com/au/ralbenor/"
out = fresh(os.path.join(gen, "app-src"))
for f in glob.glob(src + "/**/*.*", recursive=True):
    rel = os.path.relpath(f, src)
    if rel.startswith(pkg) and rel[len(pkg):] in excludes:
        continue
    os.makedirs(os.path.dirname(os.path.join(out, rel)), exist_ok=True)
    os.symlink(f, os.path.join(out, rel))

# 2. AARs: unpack once; their jars' classes are linked into target/classes and target/test-classes.
main_aars = sorted(glob.glob(os.path.join(target, "aars/main/*.aar")))
names = {os.path.basename(a) for a in main_aars}
test_aars = [a for a in sorted(glob.glob(os.path.join(target, "aars/test/*.aar"))) if os.path.basename(a) not in names]


def unpack(aar):
    d = os.path.join(work, "aar", os.path.basename(aar)[:-4])
    if not os.path.exists(d + "/.done"):
        fresh(d)
        zipfile.ZipFile(aar).extractall(d)
        open(d + "/.done", "w").close()
    return d


def classes(aars, into):
    stamp = os.path.join(into, ".stamp")
    key = "\n".join(os.path.basename(a) for a in aars)
    if os.path.exists(stamp) and open(stamp).read() == key:
        return
    fresh(into)
    for a in aars:
        d = unpack(a)
        for jar in [d + "/classes.jar"] + glob.glob(d + "/libs/*.jar"):
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for n in z.namelist():
                    if not n.endswith("/") and not n.startswith("META-INF/versions/") and "module-info" not in n:
                        z.extract(n, into)
    open(stamp, "w").write(key)


classes(main_aars, os.path.join(work, "classes-main"))
classes(test_aars, os.path.join(work, "classes-test"))
# The compiler plugin's record of what it built last time would make it delete classes put here.
shutil.rmtree(os.path.join(target, "maven-status"), ignore_errors=True)
for name in ("classes", "test-classes"):
    shutil.rmtree(os.path.join(target, name), ignore_errors=True)
    run("cp", "-al", os.path.join(work, "classes-main" if name == "classes" else "classes-test"),
        os.path.join(target, name))
    os.remove(os.path.join(target, name, ".stamp"))

# 3. Library resources, filtered for aapt2 2.19 and framework-res of API 29, compiled once each.
fw_attrs = set(re.findall(r"resource 0x0101\w+ attr/(\w+)", run("aapt2", "dump", "resources", FW)))


def drop_new_framework_attrs(text):
    def known(m):
        return m.group(0) if m.group(2) in fw_attrs else ""
    text = re.sub(r'(\s*<attr name="android:(\w+)"\s*/>)', known, text)
    text = re.sub(r'(\s*<item name="android:(\w+)">[^<]*</item>)', known, text)
    return re.sub(r'(\s+android:(\w+)="[^"]*")', known, text)


def filter_res(res, into):
    files = {}
    for f in glob.glob(res + "/*/*"):
        folder = os.path.basename(os.path.dirname(f))
        if any(int(v) >= 30 for v in re.findall(r"-v(\d+)", folder)):
            continue
        files[os.path.relpath(f, res)] = open(f, "rb").read()
    macros = {}
    for rel, data in files.items():
        if rel.startswith("values") and b"<macro" in data:
            text = data.decode()
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
            files[rel] = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text).encode()
    for rel, data in files.items():
        if rel.endswith(".xml"):
            text = data.decode()
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
            files[rel] = drop_new_framework_attrs(text).encode()
        os.makedirs(os.path.dirname(os.path.join(into, rel)), exist_ok=True)
        open(os.path.join(into, rel), "wb").write(files[rel])


flats, libs = [], []
for a in main_aars:
    d = unpack(a)
    if os.path.exists(d + "/AndroidManifest.xml"):
        libs.append(d)
    if not os.path.isdir(d + "/res") or not os.listdir(d + "/res"):
        continue
    flat = d + "/res.flat.zip"
    if not os.path.exists(flat):
        filter_res(d + "/res", fresh(d + "/res-filtered"))
        run("aapt2", "compile", "--dir", d + "/res-filtered", "-o", flat)
    flats.append(flat)
app_res = os.path.join(base, "src/main/res")
app_flat = os.path.join(work, "app.flat.zip")

# 4. Manifest: the app's, with the libraries' permissions and components.
ET.register_namespace("android", A[1:-1])
ET.register_namespace("tools", "http://schemas.android.com/tools")
man_path = os.path.join(base, "src/main/AndroidManifest.xml")
man = ET.parse(man_path).getroot() if os.path.exists(man_path) else ET.fromstring(
    f'<manifest package="{APP}"><application/></manifest>')
application = man.find("application")
for d in libs:
    lib = ET.parse(d + "/AndroidManifest.xml").getroot()
    lib_pkg = lib.get("package")
    adds = [(man, e) for e in lib.findall("uses-permission")]
    if lib.find("application") is not None:
        adds += [(application, e) for e in lib.find("application")]
    for parent, e in adds:
        for el in e.iter():
            for k, v in list(el.attrib.items()):
                if k.startswith("{http://schemas.android.com/tools}"):
                    del el.attrib[k]
                    continue
                v = v.replace("${applicationId}", APP)
                if k == A + "name" and v.startswith(".") and el.tag != "meta-data":
                    v = lib_pkg + v
                el.set(k, v)
        same = [x for x in parent if x.tag == e.tag and x.get(A + "name") == e.get(A + "name")]
        if not same:
            parent.insert(0, e) if parent is man else parent.append(e)
        else:  # one component named by several libraries (androidx.startup's provider): join their meta-data
            names = {x.get(A + "name") for x in same[0]}
            same[0].extend(x for x in e if x.get(A + "name") not in names)
merged = os.path.join(work, "AndroidManifest.xml")
ET.ElementTree(man).write(merged, encoding="utf-8", xml_declaration=True)

# 5. Link, then R for the app (aapt2) and for each library (its own symbols, the linked values),
# compiled to classes; all of it only when the resources or the manifest changed.
rtxt, apk = os.path.join(work, "R.txt"), os.path.join(work, "resources.ap_")
key = hashlib.sha256(open(merged, "rb").read() + "\n".join(flats).encode())
for f in sorted(glob.glob(app_res + "/**/*", recursive=True)):
    if os.path.isfile(f):
        key.update(f.encode() + open(f, "rb").read())
key_file, rclasses = os.path.join(work, "r.key"), os.path.join(work, "r-classes")
same = os.path.exists(key_file) and open(key_file).read() == key.hexdigest() and os.path.isdir(rclasses)
rdir = os.path.join(work, "r-src")
if not same:
    fresh(rdir)
    if os.path.isdir(app_res):
        run("aapt2", "compile", "--dir", app_res, "-o", app_flat)
    cmd = ["aapt2", "link", "-I", FW, "--manifest", merged, "--auto-add-overlay", "--java", rdir,
           "--custom-package", APP, "--output-text-symbols", rtxt, "-o", apk]
    for f in flats + ([app_flat] if os.path.isdir(app_res) else []):
        cmd += ["-R", f]
    run(*cmd)
    values = {}
    for line in open(rtxt):
        kind, typ, name, val = line.rstrip("\n").split(" ", 3)
        values[(typ, name)] = (kind, val)
    per_pkg = {}
    for d in libs:
        p = ET.parse(d + "/AndroidManifest.xml").getroot().get("package")
        if p and p != APP and os.path.exists(d + "/R.txt"):
            for line in open(d + "/R.txt"):
                parts = line.split(" ", 3)
                if len(parts) == 4:
                    per_pkg.setdefault(p, {}).setdefault(parts[1], {})[parts[2]] = parts[0]
    for p, types in per_pkg.items():
        body = []
        for typ in sorted(types):
            body.append(f"  public static final class {typ} {{")
            for name, kind in sorted(types[typ].items()):
                v = values.get((typ, name)) or values.get((typ, name.replace("_android_", "_")))
                if kind == "int[]":
                    body.append(f"    public static int[] {name} = {v[1] if v and v[0] == 'int[]' else '{ }'};")
                else:
                    body.append(f"    public static int {name} = {v[1] if v and v[0] == 'int' else 0};")
            body.append("  }")
        os.makedirs(os.path.join(rdir, *p.split(".")), exist_ok=True)
        with open(os.path.join(rdir, *p.split("."), "R.java"), "w") as f:
            f.write(f"package {p};\n\npublic final class R {{\n" + "\n".join(body) + "\n}\n")
    fresh(rclasses)
    run("javac", "-nowarn", "-d", rclasses, *glob.glob(rdir + "/**/R.java", recursive=True))
    open(key_file, "w").write(key.hexdigest())
run("cp", "-al", rclasses + "/.", os.path.join(target, "classes"))

# 6. View bindings, one class per layout, as the Android build makes them.
bdir = fresh(os.path.join(gen, "binding", *APP.split("."), "databinding"))
PLAIN = {"View": "android.view.View", "ViewStub": "android.view.ViewStub", "SurfaceView": "android.view.SurfaceView",
         "TextureView": "android.view.TextureView", "WebView": "android.webkit.WebView"}


def camel(s, upper):
    parts = [p for p in re.split(r"[_\W]+", s) if p]
    s = "".join(p[:1].upper() + p[1:] for p in parts)
    return s if upper else s[:1].lower() + s[1:]


def view_class(tag):
    return tag if "." in tag else PLAIN.get(tag, "android.widget." + tag)


for layout in sorted(glob.glob(app_res + "/layout/*.xml")):
    name = os.path.basename(layout)[:-4]
    root = ET.parse(layout).getroot()
    root_type = view_class(root.tag)
    fields = {}
    for e in root.iter():
        vid = e.get(A + "id", "")
        if vid.startswith("@+id/") and e.tag not in ("include", "merge", "fragment", "requestFocus"):
            fields.setdefault(camel(vid[5:], False), (view_class(e.tag), vid[5:]))
    cls = camel(name, True) + "Binding"
    decl = "".join(f"  public final {t} {f};\n" for f, (t, _) in fields.items())
    params = "".join(f", {t} {f}" for f, (t, _) in fields.items())
    sets = "".join(f"    this.{f} = {f};\n" for f in fields)
    finds = "".join(f", ({t}) rootView.findViewById(R.id.{i})" for f, (t, i) in fields.items())
    with open(os.path.join(bdir, cls + ".java"), "w") as f:
        f.write(f"""package {APP}.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import {APP}.R;

public final class {cls} implements androidx.viewbinding.ViewBinding {{
  private final {root_type} rootView;
{decl}
  private {cls}({root_type} rootView{params}) {{
    this.rootView = rootView;
{sets}  }}

  @Override
  public {root_type} getRoot() {{ return rootView; }}

  public static {cls} inflate(LayoutInflater inflater) {{ return inflate(inflater, null, false); }}

  public static {cls} inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {{
    View root = inflater.inflate(R.layout.{name}, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }}

  public static {cls} bind(View rootView) {{
    return new {cls}(({root_type}) rootView{finds});
  }}
}}
""")

# 7. Robolectric's test config, and the stand-in's certificate for the fixed hosts.
cfg = os.path.join(target, "test-classes/com/android/tools")
os.makedirs(cfg, exist_ok=True)
with open(cfg + "/test_config.properties", "w") as f:
    f.write(f"android_merged_manifest={merged}\nandroid_resource_apk={apk}\nandroid_custom_package={APP}\n")
tls = os.path.join(target, "stub-tls")
if not os.path.exists(tls + "/truststore.p12"):
    fresh(tls)
    kt = ["-storepass", "changeit", "-storetype", "PKCS12"]
    run("keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=gateway.example", "-keystore", tls + "/server.p12", "-keypass", "changeit", *kt,
        "-ext", "SAN=dns:gateway.example,dns:api.boxoffice.example,dns:i.evidon.com,dns:localhost,ip:127.0.0.1")
    run("keytool", "-exportcert", "-alias", "stub", "-keystore", tls + "/server.p12", "-file", tls + "/stub.crt", *kt)
    run("keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", tls + "/stub.crt",
        "-keystore", tls + "/truststore.p12", *kt)
