#!/usr/bin/env python3
"""Android build step that Maven has no plugin for (run by pom.xml in generate-sources).

1. Unpacks every AAR that Maven resolved (target/aar.list) into target/aar/<name>/.
2. Writes target/aar-classpath.jar, an empty jar whose manifest Class-Path names each AAR's
   classes.jar (and libs/*.jar), so javac, Surefire and the start command see them.
3. Runs Debian's aapt over the app's res/ with every AAR's res/ as an overlay: it writes R.java
   for the app and for each AAR package, and packs target/resources.ap_, which Robolectric loads.
"""
import os
import re
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(aar, dest):
    stamp = os.path.join(dest, ".unpacked")
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
        return
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    open(stamp, "w").close()


def manifest_jar(path, entries):
    line = "Class-Path: " + " ".join(entries)
    chunks = [line[:70]] + [" " + line[i:i + 69] for i in range(70, len(line), 69)]
    text = "Manifest-Version: 1.0\r\n" + "\r\n".join(chunks) + "\r\n\r\n"
    with zipfile.ZipFile(path, "w") as z:
        z.writestr("META-INF/MANIFEST.MF", text)


def package_of(manifest):
    with open(manifest, encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def main():
    root, target = sys.argv[1], sys.argv[2]
    with open(os.path.join(target, "aar.list")) as f:
        aars = sorted(p for p in f.read().strip().split(os.pathsep) if p.endswith(".aar"))
    jars, res_dirs, packages = [], [], []
    for aar in aars:
        # the group's last part keeps apart android.arch.core:runtime and android.arch.lifecycle:runtime
        group = os.path.basename(os.path.dirname(os.path.dirname(os.path.dirname(aar))))
        name = group + "." + os.path.basename(aar)[:-4]
        dest = os.path.join(target, "aar", name)
        unpack(aar, dest)
        libs = os.path.join(dest, "libs")
        lib_jars = sorted(j for j in os.listdir(libs) if j.endswith(".jar")) if os.path.isdir(libs) else []
        for jar in ["classes.jar"] + ["libs/" + j for j in lib_jars]:
            if os.path.exists(os.path.join(dest, jar)):
                jars.append("aar/%s/%s" % (name, jar))
        res = os.path.join(dest, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
            packages.append(package_of(os.path.join(dest, "AndroidManifest.xml")))
    manifest_jar(os.path.join(target, "aar-classpath.jar"), jars)

    app_manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
    gen = os.path.join(target, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", app_manifest, "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(target, "resources.ap_"),
           "-S", os.path.join(root, "src", "main", "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    assets = os.path.join(root, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    extra = sorted(set(packages) - {package_of(app_manifest)})
    if extra:
        cmd += ["--extra-packages", ":".join(extra)]
    subprocess.run(cmd, check=True)


if __name__ == "__main__":
    main()
