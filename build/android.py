#!/usr/bin/env python3
"""Android steps for the Maven build (run in generate-sources from the project root).

Unzips the AARs that maven-dependency-plugin copied to target/aars: their classes go to
target/classes, their resources (with two aapt v1 fixes) to aapt, which makes the app's R and
target/resources.ap_ against Debian's framework-res.apk. Each library gets its own R class with the
app's ids. Also copies the Kotlin sources less the files left out of the build, builds the JNI
library from src/main/cpp, and writes Robolectric's test_config.properties.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

T = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LEFT_OUT = {"transports/TransportListener.kt", "ui/toolbar/Toolbar.kt", "LicenseManager.kt"}
SRC = "src/main/java/com/drariro/mirrorclient"


def unzip_classes(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith(".class") and not name.startswith("META-INF/") or name.endswith(".kotlin_module"):
                z.extract(name, dest)


def unpack(aar, dest, classes):
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
        if os.path.exists(jar):
            unzip_classes(jar, classes)


def fix_values(res):
    # aapt v1 rejects a format on android: attrs declared inside styleables
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        fixed = re.sub(r'<attr (format="[^"]*" )?name="(android:[^"]+)" ?(format="[^"]*")?', r'<attr name="\2"', text)
        if fixed != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(fixed)


def ids_of(res_dirs):
    ids = set()
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, "**", "*.xml"), recursive=True):
            with open(path, encoding="utf-8", errors="replace") as f:
                ids.update(re.findall(r'@\+?id/([A-Za-z0-9_.]+)', f.read()))
    return ids


def symbols(r_txt):
    table = {}
    with open(r_txt) as f:
        for line in f:
            parts = line.split(" ", 3)
            if len(parts) == 4:
                table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table


def write_r(package, keys, table, out):
    by_type = {}
    for key in keys:
        if key in table:
            by_type.setdefault(key[0], []).append((key[1], table[key]))
    lines = [f"package {package};", "", "public final class R {"]
    for rtype in sorted(by_type):
        lines.append(f"  public static final class {rtype} {{")
        for name, (jtype, value) in sorted(by_type[rtype]):
            if jtype == "int[]":
                value = "{ " + value.strip("{} ") + " }"
            lines.append(f"    public static final {jtype} {name} = {value};")
        lines.append("  }")
    lines.append("}")
    path = os.path.join(out, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("\n".join(lines) + "\n")


def main():
    classes = os.path.join(T, "classes")
    os.makedirs(classes, exist_ok=True)
    libs = []
    for aar in sorted(glob.glob(os.path.join(T, "aars", "*.aar"))):
        dest = os.path.join(T, "aar", os.path.basename(aar)[:-4])
        unpack(aar, dest, classes)
        if os.path.isdir(os.path.join(dest, "res")):
            fix_values(os.path.join(dest, "res"))
        libs.append(dest)
    for aar in sorted(glob.glob(os.path.join(T, "aars", "test", "*.aar"))):
        unpack(aar, os.path.join(T, "aar-test", os.path.basename(aar)[:-4]), os.path.join(T, "test-aar-classes"))

    # Kotlin sources, less the files left out of the build
    kotlin_src = os.path.join(T, "kotlin-src")
    shutil.rmtree(kotlin_src, ignore_errors=True)
    shutil.copytree("src/main/java", kotlin_src,
                    ignore=lambda d, names: [n for n in names if os.path.relpath(os.path.join(d, n), SRC) in LEFT_OUT])

    # Resources: the app's first, so that they win, then every library's
    res_dirs = ["src/main/res"] + [os.path.join(l, "res") for l in libs if os.path.isdir(os.path.join(l, "res"))]
    gen_res = os.path.join(T, "generated-res")
    os.makedirs(os.path.join(gen_res, "values"), exist_ok=True)
    with open(os.path.join(gen_res, "values", "ids.xml"), "w") as f:
        f.write("<resources>\n" + "".join(f'  <item type="id" name="{i}"/>\n' for i in sorted(ids_of(res_dirs))) + "</resources>\n")
    r_dir = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", FRAMEWORK, "-J", r_dir, "--output-text-symbols", T, "-F", os.path.join(T, "resources.ap_")]
    for res in res_dirs + [gen_res]:
        cmd += ["-S", res]
    subprocess.run(cmd, check=True)
    table = symbols(os.path.join(T, "R.txt"))
    for lib in libs:
        r_txt = os.path.join(lib, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt):
            with open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8") as f:
                package = re.search(r'package="([^"]+)"', f.read()).group(1)
            write_r(package, symbols(r_txt).keys(), table, r_dir)

    # The JNI library that deps/Opus.java loads
    native = os.path.join(T, "native")
    os.makedirs(native, exist_ok=True)
    sources = glob.glob("src/main/cpp/*.c")
    if sources:
        java_home = os.environ.get("JAVA_HOME") or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which("javac"))))
        subprocess.run(["gcc", "-shared", "-fPIC", "-O2", "-I" + os.path.join(java_home, "include"),
                        "-I" + os.path.join(java_home, "include", "linux"), *sources,
                        "-o", os.path.join(native, "libnative-lib.so"), "-lopus"], check=True)
    # The stand-in for the desktop host (stubs/mirror_host.c), which the tests and the start run
    if os.path.exists("stubs/mirror_host.c"):
        subprocess.run(["gcc", "-O2", "stubs/mirror_host.c", "-o", os.path.join(native, "mirror-host"),
                        "-lopus", "-lpthread", "-lm"], check=True)

    # Robolectric reads its manifest and resources from here
    config = os.path.join(T, "test-config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
                f"android_resource_apk={os.path.abspath(os.path.join(T, 'resources.ap_'))}\n"
                "android_custom_package=com.drariro.mirrorclient\n")


if __name__ == "__main__":
    sys.exit(main())
