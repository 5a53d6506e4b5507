#!/usr/bin/env python3
"""Build step run by Maven before compiling: unpacks the AARs onto the class path, rewrites the
aapt2-only forms in their resources for aapt v1, moves Glide 3 onto androidx.fragment, and runs
aapt to make R.java and target/resources.apk. Usage: prepare.py TARGET_DIR"""
import glob
import os
import re
import shutil
import struct
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
target = os.path.abspath(sys.argv[1])
root = os.path.dirname(target)
classes = os.path.join(target, "classes")
os.makedirs(classes, exist_ok=True)


def unpack_jar(data):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if name.endswith(".class") or (name.startswith("META-INF/") and name.endswith(".kotlin_module")):
                jar.extract(name, classes)


def fix_values(text):
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:)', r"<attr \1", text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    return text


def split_inline(path, text):
    """Moves each <aapt:attr> inline resource into a drawable file of its own."""
    n = 0
    while "<aapt:attr" in text:
        m = re.search(r'<aapt:attr name="([^"]+)">\s*(.*?)\s*</aapt:attr>', text, re.S)
        attr, body = m.group(1), m.group(2)
        base = os.path.splitext(os.path.basename(path))[0]
        name = "%s__inline%d" % (base, n)
        n += 1
        if "xmlns:android" not in body.split(">", 1)[0]:
            body = re.sub(r"^<(\S+)", r'<\1 xmlns:android="http://schemas.android.com/apk/res/android"', body, 1)
        out = os.path.join(os.path.dirname(os.path.dirname(path)), "drawable", name + ".xml")
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "w") as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n' + body)
        # the attribute goes onto the enclosing element's start tag
        start = text.rfind("<", 0, m.start())
        while text[start + 1] in "/!" or text[start:start + 10] == "<aapt:attr":
            start = text.rfind("<", 0, start)
        end = text.find(">", start)
        close = end - 1 if text[end - 1] == "/" else end
        text = text[:close] + ' %s="@drawable/%s"' % (attr, name) + text[close:m.start()] + text[m.end():]
    return text


def fix_res(res):
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        folder = os.path.basename(os.path.dirname(path))
        new = fix_values(text) if folder.startswith("values") else re.sub(r'"@id/', '"@+id/', text)
        if "<aapt:attr" in new:
            new = split_inline(path, new)
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def jetify(jar_in):
    """Rewrites android/support/v4/app names in the constant pools to androidx/fragment/app."""
    with zipfile.ZipFile(jar_in) as jar:
        for name in jar.namelist():
            if not name.endswith(".class"):
                continue
            data = jar.read(name)
            out = bytearray(data[:10])
            count = struct.unpack(">H", data[8:10])[0]
            i, pos = 1, 10
            while i < count:
                tag = data[pos]
                if tag == 1:
                    length = struct.unpack(">H", data[pos + 1:pos + 3])[0]
                    text = data[pos + 3:pos + 3 + length].replace(b"android/support/v4/app/", b"androidx/fragment/app/")
                    out += bytes([1]) + struct.pack(">H", len(text)) + text
                    pos += 3 + length
                else:
                    size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3, 17: 5, 18: 5, 19: 3, 20: 3}[tag]
                    out += data[pos:pos + size]
                    pos += size
                    if tag in (5, 6):
                        i += 1
                i += 1
            out += data[pos:]
            dest = os.path.join(classes, name)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, "wb") as f:
                f.write(out)


res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    dest = os.path.join(target, "aar", os.path.basename(aar)[:-4])
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
        if os.path.exists(jar):
            unpack_jar(jar)
    res = os.path.join(dest, "res")
    manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    if os.path.isdir(res) and os.listdir(res):
        fix_res(res)
        res_dirs.append(res)
        packages.append(package)

for jar in glob.glob(os.path.join(target, "glide", "*.jar")):
    jetify(jar)

r_dir = os.path.join(target, "generated-sources", "r")
os.makedirs(r_dir, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", os.path.join(root, "src", "main", "AndroidManifest.xml"),
       "-S", os.path.join(root, "src", "main", "res")]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-I", FRAMEWORK, "-J", r_dir, "-F", os.path.join(target, "resources.apk")]
if packages:
    cmd += ["--extra-packages", ":".join(packages)]
subprocess.run(cmd, check=True)
