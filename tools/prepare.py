#!/usr/bin/env python3
"""Gets the Android libraries ready for Maven, which cannot use AARs itself.

1. Reads the dependency tree of tools/deps.xml and keeps the highest version of each library, as
   Gradle would.
2. Fetches them, merges the classes of every AAR and jar into target/libs/deps.jar (pom.xml puts it
   on the compile and test class paths) and keeps each AAR's res/.
3. Runs aapt over src/main/res and the libraries' res: target/generated-sources/r holds R for the
   app and for each library, target/res.apk the resources Robolectric loads through
   target/test-config/com/android/tools/test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
DEPS = os.path.join(T, 'deps')
M2 = os.path.expanduser('~/.m2/repository')
APP_PACKAGE = 'com.valnovia.app4DaycareParentApp'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
LINE = re.compile(r'([\w.\-]+):([\w.\-]+):(\w+):([\w.\-]+):(\w+)')


def mvn(*args):
    subprocess.run(['mvn', '-q', '-B'] + list(args), check=True, cwd=ROOT)


def version_key(v):
    return [(0, int(p), '') if p.isdigit() else (1, 0, p) for p in re.split(r'[.\-]', v)]


def pom_xml(deps, managed):
    def dep(g, a, v, extra=''):
        return f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{extra}</dependency>'
    managed_xml = ''.join(dep(g, a, v) for (g, a), v in sorted(managed.items()))
    deps_xml = ''.join(deps)
    return ('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
            '<groupId>local</groupId><artifactId>app-deps-resolved</artifactId><version>1</version><packaging>pom</packaging>'
            f'<dependencyManagement><dependencies>{managed_xml}</dependencies></dependencyManagement>'
            f'<dependencies>{deps_xml}</dependencies></project>')


def resolve():
    """Highest version of each library anywhere in the tree, repeated until the tree is stable."""
    source = open(os.path.join(ROOT, 'tools', 'deps.xml')).read()
    pinned_xml, direct_xml = source.split('</dependencyManagement>')
    direct = re.findall(r'<dependency>.*?</dependency>', direct_xml, re.S)
    pins = {(g, a): v for g, a, v in re.findall(
        r'<groupId>(.*?)</groupId><artifactId>(.*?)</artifactId><version>(.*?)</version>', pinned_xml)}
    managed = dict(pins)
    pom = os.path.join(DEPS, 'resolve.xml')
    for _ in range(8):
        # The verbose tree ignores dependencyManagement, so each chosen version is listed as a
        # direct dependency to show its own dependencies.
        with open(pom, 'w') as f:
            f.write(pom_xml(direct + [f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version></dependency>'
                                      for (g, a), v in managed.items()], {}))
        tree = os.path.join(DEPS, 'tree.txt')
        mvn('-f', pom, 'org.apache.maven.plugins:maven-dependency-plugin:3.6.1:tree', '-Dverbose', '-DoutputFile=' + tree)
        found = dict(managed)
        for g, a, _, v, scope in LINE.findall(open(tree).read()):
            if scope in ('compile', 'runtime') and g != 'local':
                if (g, a) not in found or version_key(v) > version_key(found[(g, a)]):
                    found[(g, a)] = v
        found.update(pins)
        if found == managed:
            return found
        managed = found
    return managed


def packaging(g, a, v):
    """aar where the POM says so or deps.xml asks for one (some POMs say nothing)."""
    text = open(os.path.join(M2, *g.split('.'), a, v, f'{a}-{v}.pom'), errors='replace').read()
    m = re.search(r'<packaging>\s*(\w+)\s*</packaging>', text)
    declared = f'<groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>aar</type>'
    return 'aar' if m and m.group(1) == 'aar' or declared in open(os.path.join(ROOT, 'tools', 'deps.xml')).read() else 'jar'


def fetch(libs):
    deps = []
    for (g, a), v in sorted(libs.items()):
        if g in ('org.jetbrains.kotlin', 'org.json'):
            continue  # pom.xml brings Kotlin at its compiler's version; Android has org.json
        if not os.path.exists(os.path.join(M2, *g.split('.'), a, v, f'{a}-{v}.pom')):
            continue  # not served here (Picasso's com.android.support libraries, which it barely uses)
        deps.append(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                    f'<type>{packaging(g, a, v)}</type><exclusions><exclusion><groupId>*</groupId>'
                    '<artifactId>*</artifactId></exclusion></exclusions></dependency>')
    pom = os.path.join(DEPS, 'fetch.xml')
    with open(pom, 'w') as f:
        f.write(pom_xml(deps, {}))
    out = os.path.join(DEPS, 'files')
    shutil.rmtree(out, ignore_errors=True)
    mvn('-f', pom, 'org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies', '-DoutputDirectory=' + out, '-Dmdep.prependGroupId=true')
    return [os.path.join(out, n) for n in sorted(os.listdir(out))]


def merge(files):
    """One jar with every class; each AAR's res/ is kept for aapt, with its package name."""
    os.makedirs(os.path.join(T, 'libs'), exist_ok=True)
    res_dirs, packages, seen = [], [], set()
    with zipfile.ZipFile(os.path.join(T, 'libs', 'deps.jar'), 'w', zipfile.ZIP_DEFLATED) as out:
        def add(jar):
            for info in jar.infolist():
                n = info.filename
                if n in seen or n.endswith('/') or re.match(r'META-INF/.*\.(SF|RSA|DSA)$', n) or n == 'META-INF/MANIFEST.MF':
                    continue
                seen.add(n)
                out.writestr(n, jar.read(n))
        for path in files:
            if path.endswith('.jar'):
                with zipfile.ZipFile(path) as jar:
                    add(jar)
                continue
            name = os.path.basename(path)[:-4]
            unpacked = os.path.join(DEPS, 'aar', name)
            shutil.rmtree(unpacked, ignore_errors=True)
            with zipfile.ZipFile(path) as aar:
                aar.extractall(unpacked)
            libs = os.path.join(unpacked, 'libs')
            inner = ['classes.jar'] + (['libs/' + n for n in sorted(os.listdir(libs))] if os.path.isdir(libs) else [])
            for n in inner:
                if os.path.exists(os.path.join(unpacked, n)):
                    with zipfile.ZipFile(os.path.join(unpacked, n)) as jar:
                        add(jar)
            r_txt = os.path.join(unpacked, 'R.txt')
            if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
                packages.append(re.search(r'package="([^"]+)"', open(os.path.join(unpacked, 'AndroidManifest.xml')).read()).group(1))
            res = os.path.join(unpacked, 'res')
            if os.path.isdir(res) and os.listdir(res):
                for dirpath, _, names in os.walk(res):
                    for n in names:
                        if n.endswith('.xml') and os.path.basename(dirpath).startswith('values'):
                            p = os.path.join(dirpath, n)
                            text = open(p, encoding='utf-8').read()
                            # aapt v1 refuses a format on attributes that the framework declares.
                            fixed = re.sub(r'(<attr [^>]*?name="android:[^"]*"[^>]*?)\s+format="[^"]*"', r'\1', text)
                            fixed = re.sub(r'(<attr )format="[^"]*"\s+(name="android:)', r'\1\2', fixed)
                            # nor does it know the <id> tag of newer libraries
                            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', fixed)
                            if fixed != text:
                                open(p, 'w', encoding='utf-8').write(fixed)
                res_dirs.append(res)
    return res_dirs, packages


def aapt(res_dirs, packages):
    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
    extra = ':'.join([APP_PACKAGE.lower()] + sorted(set(packages)))
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for r in res_dirs:
        cmd += ['-S', r]
    cmd += ['-I', FRAMEWORK, '--extra-packages', extra, '-J', gen, '-F', os.path.join(T, 'res.apk')]
    subprocess.run(cmd, check=True)
    config = os.path.join(T, 'test-config', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f'android_resource_apk={os.path.join(T, "res.apk")}\n'
                f'android_merged_manifest={manifest}\n'
                f'android_custom_package={APP_PACKAGE}\n')


def main():
    os.makedirs(DEPS, exist_ok=True)
    stamp = os.path.join(DEPS, 'stamp')
    deps_xml = open(os.path.join(ROOT, 'tools', 'deps.xml')).read()
    if not os.path.exists(stamp) or open(stamp).read() != deps_xml or not os.path.exists(os.path.join(T, 'libs', 'deps.jar')):
        res_dirs, packages = merge(fetch(resolve()))
        with open(os.path.join(DEPS, 'libraries.txt'), 'w') as f:
            f.write('\n'.join(res_dirs) + '\n--\n' + '\n'.join(packages) + '\n')
        with open(stamp, 'w') as f:
            f.write(deps_xml)
    res_part, pkg_part = open(os.path.join(DEPS, 'libraries.txt')).read().split('--\n')
    aapt(res_part.split(), pkg_part.split())


if __name__ == '__main__':
    sys.exit(main())
