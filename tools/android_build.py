#!/usr/bin/env python3
"""Android part of the Maven build, run in generate-sources.

1. Lays out target/build-src: src/main/java and stubs/ less the files named in build-excluded.txt
   (stubs/ files named with their stubs/ prefix), but for those named in the third argument.
2. Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
   target/classes, their resources to target/aar-res (rewritten so that Debian's aapt, v1, reads them).
3. Runs aapt: R.java for the app and every library package, and target/resources.ap_.
4. Writes com/android/tools/test_config.properties, which Robolectric reads, and unpacks the
   test-only AARs (androidx.test:monitor) into target/test-libs.
"""
import os, re, shutil, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
also = {f.strip() for f in (sys.argv[3] if len(sys.argv) > 3 else "").split(",") if f.strip()}
src = os.path.join(base, "src/main/java")
framework = "/usr/share/android-framework-res/framework-res.apk"


def excluded():
    path = os.path.join(base, "build-excluded.txt")
    if not os.path.exists(path):
        return set()
    return {l.split("#")[0].strip() for l in open(path) if l.split("#")[0].strip()}


def lay_out_sources():
    out = os.path.join(target, "build-src")
    shutil.rmtree(out, ignore_errors=True)
    skip = excluded() - also
    for tree, prefix in ((src, ""), (os.path.join(base, "stubs"), "stubs/")):
        for root, _, files in os.walk(tree):
            for f in files:
                rel = os.path.relpath(os.path.join(root, f), tree)
                if prefix + rel in skip or not f.endswith((".kt", ".java")):
                    continue
                os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
                shutil.copy2(os.path.join(root, f), os.path.join(out, rel))


def stamp_ok(stamp, sources):
    if not os.path.exists(stamp):
        return False
    t = os.path.getmtime(stamp)
    return all(os.path.getmtime(s) < t for s in sources)


def unpack_aars(aar_dir, classes_out, res_root):
    packages = []
    if not os.path.isdir(aar_dir):
        return packages
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar"):
            continue
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as z:
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            pkg = re.search(r'package="([^"]+)"', manifest).group(1)
            packages.append(pkg)
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    jar = os.path.join(target, "tmp.jar")
                    with open(jar, "wb") as f:
                        f.write(z.read(entry))
                    with zipfile.ZipFile(jar) as cj:
                        for c in cj.namelist():
                            if c.endswith(".class") or (not c.endswith("/") and not c.startswith("META-INF/")):
                                cj.extract(c, classes_out)
                            elif c.startswith("META-INF/") and c.endswith(".kotlin_module"):
                                cj.extract(c, classes_out)
                    os.remove(jar)
                elif res_root and entry.startswith("res/") and not entry.endswith("/"):
                    folder = entry.split("/")[1]
                    m = re.search(r"-v(\d+)", folder)
                    if m and int(m.group(1)) >= 30:
                        continue
                    z.extract(entry, os.path.join(res_root, name[:-4]))
    return packages


def rewrite_res(res_dir):
    macros = {}
    values = []
    for root, _, files in os.walk(res_dir):
        for f in files:
            if f.endswith(".xml"):
                values.append(os.path.join(root, f))
    for path in values:
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding="utf-8").read()):
            macros[m.group(1)] = m.group(2).strip()
    for path in values:
        text = open(path, encoding="utf-8").read()
        orig = text
        text = re.sub(r'<macro name="[^"]+">[^<]*</macro>\s*', "", text)
        text = re.sub(r"@macro/([A-Za-z0-9_]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
        text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
        text = re.sub(r'<item name="android:lStar">[^<]*</item>\s*', "", text)
        text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
        text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
        text = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>',
                      r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        if "/layout" in os.path.dirname(path):
            text = text.replace('"@id/', '"@+id/')
        # one <attr> of a name in each declare-styleable
        def dedupe(m):
            seen = set()
            def one(a):
                if a.group(1) in seen:
                    return ""
                seen.add(a.group(1))
                return a.group(0)
            return re.sub(r'<attr (?:format="[^"]*" )?name="([^"]+)"[^>]*/>', one, m.group(0))
        text = re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", dedupe, text, flags=re.S)
        if text != orig:
            open(path, "w", encoding="utf-8").write(text)


def main():
    lay_out_sources()
    classes = os.path.join(target, "classes")
    res_root = os.path.join(target, "aar-res")
    aars = os.path.join(target, "aars")
    stamp = os.path.join(target, "aars.stamp")
    aar_files = [os.path.join(aars, f) for f in os.listdir(aars)] if os.path.isdir(aars) else []
    if stamp_ok(stamp, aar_files):
        packages = open(stamp).read().split()
    else:
        shutil.rmtree(res_root, ignore_errors=True)
        os.makedirs(classes, exist_ok=True)
        packages = unpack_aars(aars, classes, res_root)
        rewrite_res(res_root)
        open(stamp, "w").write("\n".join(packages))
    unpack_aars(os.path.join(target, "test-aars"), os.path.join(target, "test-libs"), None)

    gen = os.path.join(target, "generated-sources/r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    ap = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "--extra-packages", ":".join(["com.evnemex"] + sorted(set(packages))),
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
           "-S", os.path.join(base, "src/main/res")]
    for lib in sorted(os.listdir(res_root)) if os.path.isdir(res_root) else []:
        if os.path.isdir(os.path.join(res_root, lib, "res")):
            cmd += ["-S", os.path.join(res_root, lib, "res")]
    assets = os.path.join(base, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", framework, "-J", gen, "-F", ap]
    subprocess.run(cmd, check=True)

    config = os.path.join(target, "test-libs/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_custom_package=com.evnemex.photoguard\n" % ap)


main()
