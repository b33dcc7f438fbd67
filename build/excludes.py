#!/usr/bin/env python3
"""Finds the first-commit files that compile, and writes the others into the pom's <excludes>;
then the same for the tests against them (<testExcludes>: a test waits for the classes it drives).

Compiles src/main/java (A.2.java pieces aside), stubs/java and the generated R with javac, without
a source path, dropping each file that has an error until the rest compiles; a file that needs a
dropped one is dropped too. Run `mvn generate-sources` first (it unpacks the AARs and makes R).
  build/excludes.py            prints the counts and the errors of the files left out
  build/excludes.py --pom      also rewrites the pom's excludes list, each with its first error
  --out DIR                    javac's output folder (default target/excludes-check)
"""
import glob, os, re, shutil, subprocess, sys

top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(top)
args = sys.argv[1:]
out = args[args.index('--out') + 1] if '--out' in args else 'target/excludes-check'
cp_file = 'target/cp.txt'
if not os.path.exists(cp_file):
    subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.includeScope=compile',
                    '-Dmdep.outputFile=' + cp_file], check=True)
cp = [c for c in open(cp_file).read().strip().split(':') if not c.endswith('.aar')] + ['target/aar-classes']
every = [f for f in sorted(glob.glob('src/main/java/**/*.java', recursive=True))
         if not re.search(r'\.\d+\.java$', f)]
fixed = sorted(glob.glob('stubs/java/**/*.java', recursive=True)) + \
    sorted(glob.glob('target/generated-sources/r/**/*.java', recursive=True))
keep, why = set(every), {}
# A class that stands twice is built once: the copy that nothing names stays out (README).
chosen = {'src/main/java/com/torsazo/companion/base/ui/view/CustomViewPager.java':
          'a second copy of companion.view.CustomViewPager, which the callers use'}
keep -= set(chosen); why.update(chosen)
shutil.rmtree(os.path.join(out, 'classes'), ignore_errors=True)
shutil.rmtree(os.path.join(out, 'test-classes'), ignore_errors=True)


def javac(files, dest, classpath):
    listing = os.path.join(out, 'files.txt')
    open(listing, 'w').write('\n'.join(files))
    r = subprocess.run(['javac', '-nowarn', '-proc:none', '-implicit:none', '-sourcepath', '',
                        '-Xmaxerrs', '100000', '-encoding', 'UTF-8', '-d', os.path.join(out, dest),
                        '-cp', ':'.join(classpath), '@' + listing], capture_output=True, text=True)
    return [(f, n, m + (' ' + ' '.join(s.split()) if s else '')) for f, n, m, s in re.findall(
        r'^(\S+\.java):(\d+): error: (.*)\n(?:.*\n.*\^\n)?(?:  symbol: +(.*)\n)?', r.stderr, re.M)], r.stderr


os.makedirs(out, exist_ok=True)
while True:
    errs, stderr = javac(sorted(keep) + fixed, 'classes', cp)
    bad = {f for f, _, _ in errs if f in keep}
    for f, line, msg in errs:
        why.setdefault(f, f'{msg} (line {line})')
    fixed_errs = [e for e in errs if e[0] not in keep]
    if fixed_errs:
        print(stderr[:5000]); sys.exit(1)
    if not bad:
        break
    keep -= bad
left = [f for f in every if f not in keep]
tests = sorted(glob.glob('src/test/java/**/*.java', recursive=True))
test_keep, test_why = set(tests), {}
while test_keep:
    errs, _ = javac(sorted(test_keep), 'test-classes', cp + [os.path.join(out, 'classes')])
    bad = {f for f, _, _ in errs if f in test_keep}
    for f, line, msg in errs:
        test_why.setdefault(f, f'{msg} (line {line})')
    if not bad:
        break
    test_keep -= bad
test_left = [f for f in tests if f not in test_keep]
print(f'{len(keep)} of {len(every)} files compile; {len(left)} left out; tests waiting: {len(test_left)}')
if '--pom' in args:
    lines = ['            <exclude>**/*.2.java</exclude> <!-- the rest of a class A, kept beside A.java until it is merged -->']
    for f in left:
        reason = why.get(f, '').replace('--', '- -').replace('<', '[').replace('>', ']')
        lines.append(f'            <exclude>{f[len("src/main/java/"):]}</exclude> <!-- {reason[:110]} -->')
    pom = open('pom.xml').read()
    pom = re.sub(r'<excludes>.*?</excludes>', lambda m: '<excludes>\n' + ''.join(l + '\n' for l in lines)
                 + '          </excludes>', pom, count=1, flags=re.S)
    tlines = [f'            <testExclude>{f[len("src/test/java/"):]}</testExclude> <!-- '
              + test_why.get(f, '').replace('--', '- -').replace('<', '[').replace('>', ']')[:110] + ' -->'
              for f in test_left]
    pom = re.sub(r'<testExcludes>.*?</testExcludes>', lambda m: '<testExcludes>\n'
                 + ''.join(l + '\n' for l in tlines) + '          </testExcludes>', pom, count=1, flags=re.S)
    open('pom.xml', 'w').write(pom)
else:
    for f in left:
        print(f, '\t', why.get(f, ''))
    for f in test_left:
        print(f, '\t', test_why.get(f, ''))
