#!/usr/bin/env python3
"""Remakes sources-left-out.txt: every source that does not compile yet, with its first error.

Run from the project's root after `mvn -q generate-sources` (it needs target/classpath.txt and the
unpacked AARs) as `python3 build/left-out.py`. It empties the list, then repeats: kotlinc over
everything not listed (each file with an error is listed), javac likewise, until both compile.
"""
import glob, os, re, subprocess

M2 = os.path.expanduser("~/.m2/repository/org/jetbrains")
KOTLINC = ":".join(glob.glob(M2 + "/kotlin/kotlin-compiler-embeddable/1.7.21/*.jar")
                   + glob.glob(M2 + "/kotlin/kotlin-stdlib/1.7.21/kotlin-stdlib-1.7.21.jar")
                   + glob.glob(M2 + "/kotlin/kotlin-script-runtime/1.7.21/*.jar")
                   + glob.glob(M2 + "/kotlin/kotlin-reflect/1.6.10/*.jar")
                   + glob.glob(M2 + "/kotlin/kotlin-daemon-embeddable/1.7.21/*.jar")
                   + glob.glob(M2 + "/intellij/deps/trove4j/*/*.jar")
                   + glob.glob(M2 + "/annotations/13.0/*.jar"))
ERROR = {"kt": re.compile(r"^((?:src/main/java|stubs)/\S+?\.(?:kt|java)):\d+:\d+: error: (.*)$", re.M),
         "java": re.compile(r"^((?:src/main/java|stubs)/\S+?\.java):\d+: error: (.*)$", re.M)}


def listed():
    entries = {}
    for line in open("sources-left-out.txt"):
        path, _, reason = line.rstrip("\n").partition(" # ")
        if path.strip():
            entries[path.strip()] = reason
    return entries


def compile_pass(mode):
    subprocess.run(["bash", "build/prepare.sh", "com.fenbefen.wallet.android"], check=True, capture_output=True)
    if mode == "kt":
        cmd = ["java", "-Xmx8g", "-cp", KOTLINC, "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler", "@target/kotlinc.args"]
    else:
        subprocess.run(["java", "-Xmx8g", "-cp", KOTLINC, "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler",
                        "@target/kotlinc.args"], capture_output=True)
        cmd = ["javac", "@target/javac.args"]
    out = subprocess.run(cmd, capture_output=True, text=True)
    errors = {}
    for m in ERROR[mode].finditer(out.stdout + out.stderr):
        errors.setdefault(m.group(1), m.group(2).strip()[:150])
    return errors


open("sources-left-out.txt", "w").close()
while True:
    grew = False
    for mode in ("kt", "java"):
        while True:
            errors = compile_pass(mode)
            print(mode, len(errors), "files with errors", flush=True)
            if not errors:
                break
            grew = True
            entries = listed()
            entries.update(errors)
            with open("sources-left-out.txt", "w") as f:
                for path in sorted(entries):
                    f.write(f"{path} # {entries[path]}\n")
    if not grew:
        break
print(len(listed()), "sources left out")
