#!/usr/bin/env python3
"""Turns the libraries that Maven copied to target/libs into what the app module builds with.

- target/android-libs.jar: the classes of every AAR (classes.jar and libs/*.jar) and plain jar;
- target/resources.ap_: the app's, Capacitor's and the AARs' resources linked by Debian's aapt,
  with the merged assets;
- target/generated-sources/r: an R class for Capacitor and for each AAR that has resources
  (one table, so one R with its package line changed); the app keeps its committed R.java;
- target/robolectric/com/android/tools/test_config.properties: tells Robolectric where they are.
"""
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
LIBS = os.path.join(TARGET, 'libs')
CAPACITOR = os.path.join(ROOT, 'node_modules', '@capacitor', 'android', 'capacitor', 'src', 'main')
MANIFEST = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def fresh(path):
    shutil.rmtree(path, ignore_errors=True)
    os.makedirs(path)
    return path


def unpack_aars():
    """Returns the res folders and the R packages of the AARs, and the jars to merge."""
    res_dirs, packages, jars = [], [], []
    aars = fresh(os.path.join(TARGET, 'aar'))
    for name in sorted(os.listdir(LIBS)):
        path = os.path.join(LIBS, name)
        if name.endswith('.jar'):
            jars.append(path)
            continue
        out = os.path.join(aars, name[:-4])
        with zipfile.ZipFile(path) as aar:
            for entry in aar.namelist():
                if entry == 'classes.jar' or re.match(r'(libs/.+\.jar|res/.+)$', entry):
                    aar.extract(entry, out)
            symbols = aar.read('R.txt').decode() if 'R.txt' in aar.namelist() else ''
            manifest = aar.read('AndroidManifest.xml').decode()
        jars += [os.path.join(out, 'classes.jar')]
        jars += sorted(os.path.join(out, 'libs', jar) for jar in os.listdir(os.path.join(out, 'libs'))) \
            if os.path.isdir(os.path.join(out, 'libs')) else []
        if os.path.isdir(os.path.join(out, 'res')):
            for folder in os.listdir(os.path.join(out, 'res')):
                if folder.startswith('values'):
                    for values in os.listdir(os.path.join(out, 'res', folder)):
                        fix_values(os.path.join(out, 'res', folder, values))
            res_dirs.append(os.path.join(out, 'res'))
        if symbols.strip():
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    return res_dirs, packages, jars


def fix_values(path):
    """This aapt rejects <id name="X"/> and does not know android:lStar (API 31)."""
    with open(path, encoding='utf-8') as handle:
        text = handle.read()
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = '\n'.join(line for line in text.split('\n') if 'android:lStar' not in line)
    with open(path, 'w', encoding='utf-8') as handle:
        handle.write(text)


def merge_jars(jars):
    seen = set()
    with zipfile.ZipFile(os.path.join(TARGET, 'android-libs.jar'), 'w', zipfile.ZIP_DEFLATED) as merged:
        for jar in jars:
            with zipfile.ZipFile(jar) as source:
                for entry in source.infolist():
                    if entry.filename in seen or entry.is_dir() or entry.filename.startswith('META-INF/') \
                            or entry.filename.endswith('module-info.class'):
                        continue
                    seen.add(entry.filename)
                    merged.writestr(entry, source.read(entry))


def link(res_dirs, packages):
    assets = fresh(os.path.join(TARGET, 'assets'))
    shutil.copytree(os.path.join(ROOT, 'src', 'main', 'assets'), assets, dirs_exist_ok=True)
    shutil.copytree(os.path.join(CAPACITOR, 'assets'), assets, dirs_exist_ok=True)
    out = fresh(os.path.join(TARGET, 'aapt'))
    command = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK,
               '-A', assets, '-F', os.path.join(TARGET, 'resources.ap_'), '-J', out]
    for res in [os.path.join(ROOT, 'src', 'main', 'res'), os.path.join(CAPACITOR, 'res')] + res_dirs:
        command += ['-S', res]
    subprocess.run(command, check=True)
    with open(os.path.join(out, 'R.java'), encoding='utf-8') as handle:
        source = handle.read()
    generated = fresh(os.path.join(TARGET, 'generated-sources', 'r'))
    for package in ['com.getcapacitor.android'] + packages:
        folder = os.path.join(generated, *package.split('.'))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8') as handle:
            handle.write(re.sub(r'^package [\w.]+;', 'package %s;' % package, source, count=1, flags=re.M))
    config = os.path.join(fresh(os.path.join(TARGET, 'robolectric', 'com', 'android', 'tools')),
                          'test_config.properties')
    with open(config, 'w', encoding='utf-8') as handle:
        handle.write('android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n'
                     'android_custom_package=ru.belbeno.app\n'
                     % (MANIFEST, assets, os.path.join(TARGET, 'resources.ap_')))


def main():
    res_dirs, packages, jars = unpack_aars()
    merge_jars(jars)
    link(res_dirs, packages)


if __name__ == '__main__':
    main()
