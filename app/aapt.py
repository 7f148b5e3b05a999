"""Builds the app's resource package with Debian's aapt2: src/main/res first, then the npm libraries' res/ and
each AAR's res/ (unpacked by deps/unpack.py). Writes target/resources.ap_, which Robolectric loads, and the R
classes of the libraries; the project's own R classes are committed and keep their ids (res/values/public.xml)."""
import os, shutil, struct, subprocess, sys, zipfile

root, aars, target = sys.argv[1:4]
OWN = ["com/zennonor", "de/briritra/ardplayer", "de/briritra/ardplayer/lib", "im/shimo/react/prompt"]

# Android 14's framework resources are the one -I (aapt2 mixes up two android packages given together), each
# sparse type written dense: aapt2 crashes on sparse types.
android14 = os.path.join(target, "android-14-res.zip")
with zipfile.ZipFile(os.path.join(target, "android-all-14.jar")) as jar, zipfile.ZipFile(android14, "w") as out:
    arsc = jar.read("resources.arsc")
    start = 12 + struct.unpack_from("<I", arsc, 16)[0]  # the first package, after the string pool
    header = struct.unpack_from("<H", arsc, start + 2)[0]
    chunks, counts, at = [], {}, start + header
    while at < start + struct.unpack_from("<I", arsc, start + 4)[0]:
        kind, size = struct.unpack_from("<H2xI", arsc, at)
        chunk, at = arsc[at:at + size], at + size
        if kind == 0x202:  # type spec: the type's entry count
            counts[chunk[8]] = struct.unpack_from("<I", chunk, 12)[0]
        elif kind == 0x201 and chunk[9] & 1:  # sparse type: (index, offset / 4) pairs
            head, (n, entries) = struct.unpack_from("<H", chunk, 2)[0], struct.unpack_from("<II", chunk, 12)
            offsets = [0xFFFFFFFF] * counts[chunk[8]]
            for i in range(n):
                index, offset = struct.unpack_from("<HH", chunk, head + 4 * i)
                offsets[index] = offset * 4
            chunk = bytearray(chunk[:head] + struct.pack("<%dI" % len(offsets), *offsets) + chunk[entries:])
            chunk[9] = 0
            struct.pack_into("<I", chunk, 4, len(chunk))
            struct.pack_into("<II", chunk, 12, len(offsets), head + 4 * len(offsets))
        chunks.append(bytes(chunk))
    # The first package alone, which holds the framework's resources.
    package = bytearray(arsc[start:start + header] + b"".join(chunks))
    struct.pack_into("<I", package, 4, len(package))
    out.writestr("resources.arsc", struct.pack("<HHII", 2, 12, start + len(package), 1) + arsc[12:start] + package)
    out.writestr("AndroidManifest.xml", jar.read("AndroidManifest.xml"))

# The bootsplash library's public.xml names resources without ids, which make aapt2 number the style type anew:
# leave it out.
bootsplash = os.path.join(target, "bootsplash-res")
shutil.rmtree(bootsplash, ignore_errors=True)
shutil.copytree(os.path.join(root, "node_modules/react-native-bootsplash/android/src/main/res"), bootsplash,
                ignore=shutil.ignore_patterns("public.xml"))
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
flat = os.path.join(target, "aapt2")
shutil.rmtree(flat, ignore_errors=True)
os.makedirs(flat)
command = ["aapt2", "link", "--auto-add-overlay", "--manifest", os.path.join(root, "src/main/AndroidManifest.xml"),
           "-I", android14, "-o", os.path.join(target, "resources.ap_"), "--java", gen,
           "--extra-packages", ":".join(packages)]
# The last overlay given wins: src/main/res goes last.
for i, folder in reversed(list(enumerate(res))):
    command += ["-R", os.path.join(flat, "%d.zip" % i)]
    result = subprocess.run(["aapt2", "compile", "--dir", folder, "-o", command[-1]], stderr=subprocess.PIPE, text=True)
    if result.returncode:
        sys.exit("aapt2 compile failed:\n" + result.stderr)
result = subprocess.run(command, stderr=subprocess.PIPE, text=True)
if result.returncode:
    sys.exit("aapt2 link failed:\n" + result.stderr)
# What the bootsplash library's Gradle build would generate, for the old architecture this app uses.
os.makedirs(os.path.join(gen, "com/zoontek/rnbootsplash"), exist_ok=True)
with open(os.path.join(gen, "com/zoontek/rnbootsplash/BuildConfig.java"), "w") as f:
    f.write("package com.zoontek.rnbootsplash;\n\npublic final class BuildConfig {\n"
            "  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;\n}\n")
for package in OWN:
    path = os.path.join(gen, package, "R.java")
    if os.path.exists(path):
        os.remove(path)
