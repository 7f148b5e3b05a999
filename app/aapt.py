"""Builds the app's resource package with Debian's aapt: src/main/res first, then the npm libraries' res/ and
each AAR's res/ (unpacked by deps/unpack.py). Writes target/resources.ap_, which Robolectric loads, and the R
classes of the libraries; the project's own R classes are committed and keep their ids (res/values/public.xml)."""
import os, re, shutil, subprocess, sys, zipfile

root, aars, target = sys.argv[1:4]
OWN = ["com/zennonor", "de/briritra/ardplayer", "de/briritra/ardplayer/lib", "im/shimo/react/prompt"]

android14 = os.path.join(target, "android-14-res.zip")
with zipfile.ZipFile(os.path.join(target, "android-all-14.jar")) as jar, zipfile.ZipFile(android14, "w") as out:
    for entry in ("AndroidManifest.xml", "resources.arsc"):
        out.writestr(entry, jar.read(entry))

# The bootsplash library's public.xml names resources without ids, which this aapt refuses: leave it out.
# Its API 30 cutout mode "always" is unknown to the API 29 framework-res: that item goes too.
bootsplash = os.path.join(target, "bootsplash-res")
shutil.rmtree(bootsplash, ignore_errors=True)
shutil.copytree(os.path.join(root, "node_modules/react-native-bootsplash/android/src/main/res"), bootsplash,
                ignore=shutil.ignore_patterns("public.xml"))
for folder in os.listdir(bootsplash):
    styles = os.path.join(bootsplash, folder, "styles.xml")
    if os.path.exists(styles):
        with open(styles) as f:
            text = re.sub(r'\s*<item name="android:windowLayoutInDisplayCutoutMode">always</item>', "", f.read())
        with open(styles, "w") as f:
            f.write(text)
res = [os.path.join(root, "src/main/res"), bootsplash]
packages = ["com.zoontek.rnbootsplash"]
for name in sorted(os.listdir(aars)):
    with open(os.path.join(aars, name, "package")) as f:
        package = f.read().strip()
    if os.path.isdir(os.path.join(aars, name, "res")):
        res.append(os.path.join(aars, name, "res"))
    if package not in packages:
        packages.append(package)

gen = os.path.join(target, "generated-sources/r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(root, "src/main/AndroidManifest.xml")]
for folder in res:
    command += ["-S", folder]
command += ["-I", "/usr/share/android-framework-res/framework-res.apk", "-I", android14,
            "-F", os.path.join(target, "resources.ap_"), "-J", gen, "--extra-packages", ":".join(packages)]
result = subprocess.run(command, stderr=subprocess.PIPE, text=True)
if result.returncode:
    sys.exit("aapt failed:\n" + "\n".join(l for l in result.stderr.splitlines() if "ResourceType W" not in l and "Package not found" not in l))
# What the bootsplash library's Gradle build would generate, for the old architecture this app uses.
os.makedirs(os.path.join(gen, "com/zoontek/rnbootsplash"), exist_ok=True)
with open(os.path.join(gen, "com/zoontek/rnbootsplash/BuildConfig.java"), "w") as f:
    f.write("package com.zoontek.rnbootsplash;\n\npublic final class BuildConfig {\n"
            "  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;\n}\n")
for package in OWN:
    path = os.path.join(gen, package, "R.java")
    if os.path.exists(path):
        os.remove(path)
