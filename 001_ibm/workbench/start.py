#!/usr/bin/env python3
"""Starts an Eclipse workbench with the 001 plug-in installed, under Xvfb.

Run after `mvn -B -pl 001_ibm package` (the plug-in's bundle is 001_ibm/target/001_ibm-*.jar):
    python3 001_ibm/workbench/start.py [--drive REPORT] [--data WORKSPACE] [--no-xvfb]
The bundles come from Maven Central through workbench/pom.xml and are laid out in
target/eclipse/plugins with a config.ini naming them all. --drive adds the test driver fragment
(built by test-compile), which runs the four folder actions in the started workbench, writes
REPORT and closes the workbench. --no-xvfb uses the current DISPLAY instead.
"""
import argparse
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
MODULE = os.path.dirname(HERE)
TARGET = os.path.join(MODULE, "target")
ECLIPSE = os.path.join(TARGET, "eclipse")
PLUGINS = os.path.join(ECLIPSE, "plugins")
# Started at launch; every other bundle starts on first use.
START = {"org.eclipse.equinox.common": "@2:start", "org.apache.felix.scr": "@2:start",
         "org.eclipse.equinox.event": "@2:start", "org.eclipse.core.runtime": "@start"}


def manifest(jar):
    with zipfile.ZipFile(jar) as z:
        text = z.read("META-INF/MANIFEST.MF").decode("utf-8", "replace")
    return re.sub(r"\r?\n ", "", text)


def symbolic_name(text):
    m = re.search(r"^Bundle-SymbolicName: *([^;\s]+)", text, re.M)
    return m.group(1) if m else None


def batik_bundle(jars):
    """org.apache.batik.css, which the CSS engine requires, from the plain batik jars."""
    folder = os.path.join(PLUGINS, "org.apache.batik.css_1.17.0")
    os.makedirs(os.path.join(folder, "META-INF"))
    packages = set()
    for jar in jars:
        shutil.copy(jar, folder)
        with zipfile.ZipFile(jar) as z:
            packages |= {os.path.dirname(n).replace("/", ".") for n in z.namelist() if n.endswith(".class")}
    exports = ",".join(p + (';version="1.3.0"' if p.startswith("org.w3c.css.sac") else "") for p in sorted(packages))
    with open(os.path.join(folder, "META-INF", "MANIFEST.MF"), "w") as f:
        f.write("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\n"
                "Bundle-Version: 1.17.0\nBundle-ClassPath: " + ",".join(os.path.basename(j) for j in jars) + "\n"
                "Export-Package: " + exports + "\n")
    return folder


def driver_fragment():
    src = os.path.join(MODULE, "src", "test", "resources", "driver")
    folder = os.path.join(PLUGINS, "com.ibm.watson.lw.util.plugin.driver")
    shutil.copytree(src, folder)
    classes = os.path.join(TARGET, "test-classes", "com", "ibm", "watson", "lw", "util", "plugin", "workbench")
    shutil.copytree(classes, os.path.join(folder, "com", "ibm", "watson", "lw", "util", "plugin", "workbench"))
    return folder


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--drive", metavar="REPORT")
    ap.add_argument("--data", default=os.path.join(TARGET, "workspace"))
    ap.add_argument("--no-xvfb", action="store_true")
    args = ap.parse_args()

    shutil.rmtree(os.path.join(ECLIPSE, "jars"), ignore_errors=True)
    subprocess.run(["mvn", "-B", "-q", "-f", os.path.join(HERE, "pom.xml"), "package"], check=True)
    shutil.rmtree(PLUGINS, ignore_errors=True)
    os.makedirs(PLUGINS)
    bundles, plain = [], []
    for jar in sorted(glob.glob(os.path.join(ECLIPSE, "jars", "*.jar"))):
        if symbolic_name(manifest(jar)):
            bundles.append(shutil.copy(jar, PLUGINS))
        else:
            plain.append(jar)
    plugin = [j for j in glob.glob(os.path.join(TARGET, "001_ibm-*.jar")) if not j.endswith("-tests.jar")]
    if not plugin:
        sys.exit("no plug-in jar: run mvn -B -pl 001_ibm package first")
    bundles.append(shutil.copy(plugin[0], PLUGINS))
    bundles.append(batik_bundle(plain))
    if args.drive:
        bundles.append(driver_fragment())

    framework = next(b for b in bundles if os.path.basename(b).startswith("org.eclipse.osgi-"))
    entries = []
    for b in bundles:
        if b == framework:
            continue
        bsn = symbolic_name(manifest(b)) if b.endswith(".jar") else None
        entries.append("reference:file:" + b + START.get(bsn, ""))
    config = os.path.join(ECLIPSE, "configuration")
    shutil.rmtree(config, ignore_errors=True)
    os.makedirs(config)
    with open(os.path.join(config, "config.ini"), "w") as f:
        f.write("osgi.bundles=" + ",".join(entries) + "\n")
        f.write("osgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\n")

    cmd = ["java"]
    if args.drive:
        cmd += ["-Dlw.driver.report=" + os.path.abspath(args.drive),
                "-Dlw.driver.experiment=" + os.path.join(MODULE, "samples", "experiment")]
    launcher = next(b for b in bundles if os.path.basename(b).startswith("org.eclipse.equinox.launcher-"))
    cmd += ["-Dosgi.framework=file:" + framework, "-jar", launcher, "-configuration", config, "-data", os.path.abspath(args.data), "-consoleLog", "-nosplash"]
    if not args.no_xvfb:
        cmd = ["xvfb-run", "-a", "-s", "-screen 0 1280x1024x24"] + cmd
    sys.exit(subprocess.run(cmd).returncode)


if __name__ == "__main__":
    main()
