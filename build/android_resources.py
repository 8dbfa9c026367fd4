#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): puts the AARs' classes on the class path,
links the app's and the AARs' resources with Debian's aapt, writes the library R classes and
Robolectric's test_config.properties.

The committed R.java stays the app's R: its ids are pinned through a generated public.xml.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
MAIN = os.path.join(ROOT, "src", "main")
APP_PACKAGE = "com.sollenex.streamplayer"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def aar_list(name):
    path = os.path.join(TARGET, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p.endswith(".aar")]


def unpack_classes(aar, out_dir, into):
    with zipfile.ZipFile(aar) as z:
        z.extractall(out_dir)
    jars = [os.path.join(out_dir, "classes.jar")]
    libs = os.path.join(out_dir, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for member in z.namelist():
                    if (member.endswith(".class") and not member.startswith("META-INF/")) or member.endswith(".kotlin_module"):
                        z.extract(member, into)


def api_level(qualifiers):
    m = re.search(r"-v(\d+)", qualifiers)
    return int(m.group(1)) if m else 0


def rewrite_res(src, dst, macros):
    """Copies an AAR res dir into a form that aapt v1 reads."""
    for d in os.listdir(src):
        if api_level(d) >= 30:
            continue
        os.makedirs(os.path.join(dst, d), exist_ok=True)
        for f in os.listdir(os.path.join(src, d)):
            p = os.path.join(src, d, f)
            if not f.endswith(".xml"):
                shutil.copy(p, os.path.join(dst, d, f))
                continue
            text = open(p, encoding="utf-8").read()
            if d.startswith("values"):
                text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
                text = re.sub(r"<id name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
                text = re.sub(r"(<attr name=\"android:[^\"]+\")\s+format=\"[^\"]*\"", r"\1", text)
                text = re.sub(r"(<attr) format=\"[^\"]*\" (name=\"android:[^\"]+\")", r"\1 \2", text)
                text = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>\s*", "", text)
                text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                              r'<item type="dimen" name="\1">\2</item>', text)
                text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            else:
                text = text.replace('"@id/', '"@+id/')
            if macros:
                text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
            open(os.path.join(dst, d, f), "w", encoding="utf-8").write(text)


def collect_macros(res):
    macros = {}
    for d in os.listdir(res):
        if not d.startswith("values"):
            continue
        for f in os.listdir(os.path.join(res, d)):
            if f.endswith(".xml"):
                text = open(os.path.join(res, d, f), encoding="utf-8").read()
                for name, value in re.findall(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", text):
                    macros[name] = value.strip()
    # A macro may name another macro.
    for _ in range(3):
        for k, v in macros.items():
            if v.startswith("@macro/"):
                macros[k] = macros[v[len("@macro/"):]]
    return macros


def pinned_ids(res_out):
    """public.xml and ids.xml pinning every resource the app defines to the id R.java gives it."""
    r_java = open(os.path.join(MAIN, "java", *APP_PACKAGE.split("."), "R.java"), encoding="utf-8").read()
    defined = set()
    res = os.path.join(MAIN, "res")
    for d in os.listdir(res):
        rtype = d.split("-")[0]
        for f in os.listdir(os.path.join(res, d)):
            p = os.path.join(res, d, f)
            if rtype == "values":
                text = open(p, encoding="utf-8").read()
                for tag, name in re.findall(r"<(string|color|style|array|string-array|item type=\"id\"|dimen) name=\"([^\"]+)\"", text):
                    t = {"string-array": "array", 'item type="id"': "id"}.get(tag, tag)
                    defined.add((t, name.replace(".", "_")))
            else:
                defined.add((rtype, f.split(".")[0]))
                if rtype == "layout":
                    for name in re.findall(r"@\+id/([A-Za-z0-9_]+)", open(p, encoding="utf-8").read()):
                        defined.add(("id", name))
    publics, ids = [], []
    rtype = None
    for line in r_java.splitlines():
        m = re.search(r"static final class (\w+)", line)
        if m:
            rtype = m.group(1)
            continue
        m = re.search(r"public static int (\w+) = (\d+);", line)
        if m and (rtype, m.group(1)) in defined:
            name = m.group(1)
            if rtype == "style":
                name = name.replace("_", ".")
            publics.append('  <public type="%s" name="%s" id="0x%08x"/>' % (rtype, name, int(m.group(2))))
            if rtype == "id":
                ids.append('  <item type="id" name="%s"/>' % name)
    values = os.path.join(res_out, "values")
    os.makedirs(values, exist_ok=True)
    open(os.path.join(values, "public.xml"), "w").write("<resources>\n%s\n</resources>\n" % "\n".join(publics))
    open(os.path.join(values, "ids.xml"), "w").write("<resources>\n%s\n</resources>\n" % "\n".join(ids))


def main():
    aar_dir = os.path.join(TARGET, "aar")
    shutil.rmtree(aar_dir, ignore_errors=True)
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    runtime = aar_list("aar-runtime.txt")
    test_only = [a for a in aar_list("aar-test.txt") if a not in runtime]
    res_dirs, packages = [], []
    for aar in runtime + test_only:
        name = os.path.basename(aar)[:-4]
        out = os.path.join(aar_dir, name)
        unpack_classes(aar, out, classes if aar in runtime else test_classes)
        res = os.path.join(out, "res")
        if aar in runtime and os.path.isdir(res) and os.listdir(res):
            fixed = os.path.join(aar_dir, "res", name)
            rewrite_res(res, fixed, collect_macros(res))
            res_dirs.append(fixed)
            manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
            packages.append(re.search(r"package=\"([^\"]+)\"", manifest).group(1))

    gen = os.path.join(TARGET, "generated-sources", "aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    pins = os.path.join(TARGET, "res-pins")
    shutil.rmtree(pins, ignore_errors=True)
    pinned_ids(pins)
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(MAIN, "AndroidManifest.xml"),
           "-S", pins, "-S", os.path.join(MAIN, "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-A", os.path.join(MAIN, "assets"), "-I", FRAMEWORK, "-J", gen, "-F", apk,
            "--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)
    # The committed R.java is the app's R.
    os.remove(os.path.join(gen, *APP_PACKAGE.split("."), "R.java"))

    config_dir = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(MAIN, "AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_merged_assets=%s\n" % os.path.join(MAIN, "assets"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    sys.exit(main())
