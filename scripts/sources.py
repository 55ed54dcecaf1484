#!/usr/bin/env python3
"""The list of source files left out of the build (excluded-sources.txt), and a quick compile.

  scripts/sources.py check [--out DIR] [--include PREFIX]... [--only PREFIX]...
                                                     compile every file not on the list with javac (the build's
                                                     classpath), plus the listed files under each --include PREFIX
                                                     (the list itself is not changed); print errors by file, only
                                                     for files under an --only PREFIX if one is given
  scripts/sources.py prune                             put every file that fails on the list, until the rest compiles
  scripts/sources.py retry [PREFIX ...]                take the listed files under PREFIX off the list, then prune

The list has two sections: the copies not built (never touched here) and the files that do not
compile yet (the only section prune and retry write). One path a line, relative to the root.
"""
import os, re, subprocess, sys, tempfile, collections, fcntl, time

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
LIST = os.path.join(ROOT, "excluded-sources.txt")
PENDING = "# Files that do not compile yet"
CP_CACHE = os.path.join(ROOT, "agent", "target", "classpath.txt")
RELOCATED = os.path.join(ROOT, "relocated", "target", "relocated-1.0-SNAPSHOT.jar")


def read_list():
    fixed, pending, section = [], [], None
    for line in open(LIST).read().splitlines():
        if line.startswith(PENDING):
            section = "pending"
            continue
        if section == "pending":
            if line.strip() and not line.startswith("#"):
                pending.append(line.strip())
        else:
            fixed.append(line)
    return fixed, pending


def write_list(fixed, pending):
    while fixed and not fixed[-1].strip():
        fixed.pop()
    with open(LIST, "w") as f:
        f.write("\n".join(fixed + ["", PENDING] + sorted(set(pending))) + "\n")


def all_sources():
    out = []
    for part in sorted(os.listdir(ROOT)):
        base = os.path.join(ROOT, part, "src", "main", "java")
        if re.match(r"\d\d\d_", part) and os.path.isdir(base):
            for d, _, files in os.walk(base):
                out += [os.path.relpath(os.path.join(d, f), ROOT) for f in files if f.endswith(".java")]
    return sorted(out)


def classpath():
    if not os.path.exists(RELOCATED):
        subprocess.run(["mvn", "-q", "-B", "package", "-pl", "relocated"], cwd=ROOT, check=True)
    if not os.path.exists(CP_CACHE) or os.path.getmtime(CP_CACHE) < os.path.getmtime(os.path.join(ROOT, "agent", "pom.xml")):
        os.makedirs(os.path.dirname(CP_CACHE), exist_ok=True)
        subprocess.run(["mvn", "-q", "-B", "package", "dependency:build-classpath", "-pl", "agent", "-am",
                        "-Dmaven.main.skip=true", "-Dmaven.test.skip=true",
                        "-Dmdep.outputFile=target/classpath.txt"], cwd=ROOT, check=True)
    entries = [e for e in open(CP_CACHE).read().strip().split(os.pathsep) if e]
    entries = [RELOCATED if "relocated" in e and "fenvetra" in e else e for e in entries]
    if RELOCATED not in entries:
        entries.append(RELOCATED)
    return entries


def compile_slot(slots=3):
    """At most `slots` compiles at once on this machine (each takes a few GB)."""
    while True:
        for i in range(slots):
            f = open(os.path.join(tempfile.gettempdir(), f"sources-check-{i}.lock"), "w")
            try:
                fcntl.flock(f, fcntl.LOCK_EX | fcntl.LOCK_NB)
                return f
            except OSError:
                f.close()
        time.sleep(2)


def compile_all(out=None, only=None, include=()):
    fixed, pending = read_list()
    pending = [p for p in pending if not p.startswith(tuple(include))] if include else pending
    excluded = set(l.strip() for l in fixed if l.strip() and not l.startswith("#")) | set(pending)
    files = [f for f in all_sources() if f not in excluded]
    cp = classpath()
    lombok = [e for e in cp if "lombok" in e]
    out = out or tempfile.mkdtemp(prefix="check-")
    argfile = os.path.join(out, "sources.txt")
    os.makedirs(out, exist_ok=True)
    open(argfile, "w").write("\n".join(files) + "\n")
    cmd = ["javac", "-J-Xmx3g", "-nowarn", "-XDshould-stop.ifError=FLOW", "-Xmaxerrs", "100000", "--release", "11", "-encoding", "UTF-8",
           "-d", os.path.join(out, "classes"), "-cp", os.pathsep.join(cp),
           "-processorpath", os.pathsep.join(lombok), "@" + argfile]
    with compile_slot():
        r = subprocess.run(cmd, cwd=ROOT, capture_output=True, text=True)
    log = r.stdout + r.stderr
    open(os.path.join(out, "build.log"), "w").write(log)
    bad = collections.Counter(m.group(1) for m in re.finditer(r"^(\S+\.java):\d+: error:", log, re.M))
    if only:
        bad = collections.Counter({k: v for k, v in bad.items() if k.startswith(tuple(only))})
    return r.returncode, bad, log, out


def hard_failures(log):
    hard, lines = set(), log.splitlines()
    for i, line in enumerate(lines):
        m = re.match(r"^(\S+\.java):\d+: error: (.*)", line)
        if not m:
            continue
        symbol = next((l for l in lines[i + 1:i + 5] if l.strip().startswith("symbol:")), "")
        if not (m.group(2).startswith("cannot find symbol") and re.search(r"symbol:\s+(method|variable)", symbol)):
            hard.add(m.group(1))
    return hard


def main():
    args = sys.argv[1:] or ["check"]
    cmd = args.pop(0)
    if cmd == "check":
        out = args[args.index("--out") + 1] if "--out" in args else None
        only = [args[i + 1] for i, a in enumerate(args) if a == "--only"]
        include = [args[i + 1] for i, a in enumerate(args) if a == "--include"]
        rc, bad, log, out = compile_all(out, only, include)
        for f, n in sorted(bad.items()):
            print(f"{n:5d}  {f}")
        print(f"{len(bad)} files with errors; log: {out}/build.log" if rc else "compiles")
        sys.exit(1 if rc else 0)
    if cmd == "retry":
        fixed, pending = read_list()
        keep = [p for p in pending if args and not p.startswith(tuple(args))]
        write_list(fixed, keep)
        cmd = "prune"
    if cmd == "prune":
        rounds = 0
        while True:
            rounds += 1
            rc, bad, log, out = compile_all()
            if rc == 0:
                print(f"compiles after {rounds} round(s)")
                return
            if not bad:
                print(log[-3000:])
                sys.exit("javac failed without naming a file")
            # a missing member can be one that Lombok did not generate because another file failed:
            # list the files with other errors first
            hard = hard_failures(log) & set(bad)
            fixed, pending = read_list()
            write_list(fixed, pending + list(hard or bad))
            print(f"round {rounds}: {len(hard or bad)} more files on the list", flush=True)
    sys.exit(__doc__)


if __name__ == "__main__":
    main()
