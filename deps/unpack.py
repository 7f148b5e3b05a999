"""Unpacks the AARs that copy-dependencies put in target/aar-files: classes.jar and libs/*.jar into
target/classes, res/ into target/aar/<name>/res (rewritten where Debian's aapt rejects the syntax) and the
manifest's package into target/aar/<name>/package."""
import io, os, re, sys, zipfile

target = sys.argv[1]
classes = os.path.join(target, "classes")
SIGNATURE = re.compile(r"META-INF/[^/]+\.(SF|RSA|DSA)$")


def unpack_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith("/") or SIGNATURE.match(entry):
                continue
            out = os.path.join(classes, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(entry))


def rewrite(name, text, macros, fractions):
    """Rewrites what this aapt refuses: <macro> (inlined), <id> tags, forward @id/ references,
    percentages as dimens (made fractions), and android: attrs that a styleable declares twice or with a format."""
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', text)
    for key in fractions:
        text = text.replace('<dimen name="%s">' % key, '<fraction name="%s">' % key)
        text = re.sub(r'(<fraction name="%s">[^<]*)</dimen>' % key, r'\1</fraction>', text)
        text = text.replace('@dimen/%s<' % key, '@fraction/%s<' % key).replace('@dimen/%s"' % key, '@fraction/%s"' % key)

    def styleable(m):
        seen = set()

        def attr(a):
            n = a.group(1)
            if n in seen:
                return ""
            seen.add(n)
            return '<attr name="%s"/>' % n if n.startswith("android:") else a.group(0)

        return re.sub(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*?(/>|>.*?</attr>)', attr, m.group(0), flags=re.S)

    text = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)
    if "/layout" in name:
        text = text.replace('"@id/', '"@+id/')
    return text


for aar in sorted(os.listdir(os.path.join(target, "aar-files"))):
    name = aar[:-4]
    dest = os.path.join(target, "aar", name)
    if os.path.exists(os.path.join(dest, "package")):
        continue
    with zipfile.ZipFile(os.path.join(target, "aar-files", aar)) as z:
        macros, fractions = {}, []
        for entry in z.namelist():
            if entry.startswith("res/values") and entry.endswith(".xml"):
                values = z.read(entry).decode("utf-8")
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', values))
                fractions += re.findall(r'<dimen name="([^"]+)">[0-9.]+%</dimen>', values)
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                unpack_jar(z.read(entry))
            elif entry.startswith("res/") and not entry.endswith("/"):
                data = z.read(entry)
                if entry.endswith(".xml"):
                    data = rewrite(entry, data.decode("utf-8"), macros, fractions).encode("utf-8")
                out = os.path.join(dest, entry)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with open(out, "wb") as f:
                    f.write(data)
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
    os.makedirs(dest, exist_ok=True)
    with open(os.path.join(dest, "package"), "w") as f:
        f.write(re.search(r'package="([^"]+)"', manifest).group(1))
