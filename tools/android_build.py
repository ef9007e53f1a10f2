#!/usr/bin/env python3
"""Android build step, run by Maven in generate-sources (see pom.xml).

Maven puts no AAR on a class path, so this unpacks the AARs that maven-dependency-plugin copied to
target/aars: each one's classes.jar (and libs/*.jar) into target/classes (test-only AARs into
target/test-classes). Then Debian's aapt makes R.java for the app and for every library package
from src/main/res and the AARs' res, and the resource APK that Robolectric loads, named in
target/test-classes/com/android/tools/test_config.properties.
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.draritia.conductor2022"
# Packages whose R class the sources already hold (with fixed ids): aapt must not make them again.
KEEP_R = {"androidx.lifecycle.runtime", "androidx.lifecycle.viewmodel.savedstate"}


def extract_jar(data, out):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.namelist():
            if entry.startswith("META-INF") or entry.endswith("/"):
                continue
            path = os.path.join(out, entry)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(jar.read(entry))


def unpack(aar, classes_out, res_root):
    """Unpacks one AAR; returns (package, res folder or None)."""
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for entry in names:
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                extract_jar(io.BytesIO(z.read(entry)), classes_out)
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        res_entries = [e for e in names if e.startswith("res/") and not e.endswith("/")]
        if not res_entries:
            return package, None
        res_dir = os.path.join(res_root, name)
        for entry in res_entries:
            path = os.path.join(res_dir, entry[len("res/"):])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = z.read(entry)
            if entry.endswith(".xml"):
                data = fix_for_aapt1(entry, data.decode("utf-8")).encode("utf-8")
            with open(path, "wb") as f:
                f.write(data)
        return package, res_dir


def fix_for_aapt1(entry, text):
    """aapt v1 rejects some forms that newer tools write; these rewrites keep their meaning."""
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    if entry.startswith("res/values"):
        text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
        text = re.sub(r'<attr (name="android:[^"]+") format="[^"]*"', r"<attr \1", text)
    if entry.startswith("res/layout"):
        text = text.replace('"@id/', '"@+id/')
    return text


def main():
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    res_root = os.path.join(TARGET, "aar-res")
    r_out = os.path.join(TARGET, "generated-sources", "r")
    for folder in (res_root, r_out):
        shutil.rmtree(folder, ignore_errors=True)
        os.makedirs(folder)
    main_dir = os.path.join(TARGET, "aars", "main")
    test_dir = os.path.join(TARGET, "aars", "test")
    main_aars = sorted(os.listdir(main_dir))
    packages, res_dirs = [], []
    for aar in main_aars:
        package, res = unpack(os.path.join(main_dir, aar), classes, res_root)
        packages.append(package)
        if res:
            res_dirs.append(res)
    for aar in sorted(os.listdir(test_dir)):
        if aar not in main_aars:
            unpack(os.path.join(test_dir, aar), test_classes, os.path.join(TARGET, "aar-res-test"))

    extra = sorted(set(packages) - KEEP_R - {APP_PACKAGE})
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST,
           "-I", FRAMEWORK, "-J", r_out, "-F", apk, "--extra-packages", ":".join(extra),
           "-S", os.path.join(BASE, "src", "main", "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    subprocess.run(cmd, check=True)

    # The compile class path, for compiling single files by hand (javac -cp "$(cat target/cp.txt)").
    with open(os.path.join(TARGET, "deps-cp.txt")) as f:
        deps = f.read().strip()
    with open(os.path.join(TARGET, "cp.txt"), "w") as f:
        f.write(classes + os.pathsep + deps)

    config_dir = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, apk, APP_PACKAGE))


if __name__ == "__main__":
    main()
