#!/usr/bin/env python3
"""Links the program's resources with Debian's aapt (v1) into an .ap_ that Robolectric loads.

1. Copies each AAR's res/ and rewrites what aapt 1 rejects (newer aapt2 syntax).
2. Pins the ids of the given R classes (src/main/java/com/valmetia/R.java and imemodule/R.java)
   with a generated public.xml, for every resource that res/ defines.
3. Runs aapt package against Debian's framework-res.apk.
4. Writes one R class per library package (from its AAR's R.txt, with the linked values).
5. Writes com/android/tools/test_config.properties for Robolectric.
Usage: link_resources.py ROOT AARS_DIR OUT_DIR SOURCES_DIR TEST_CLASSES_DIR
"""
import os, re, shutil, subprocess, sys

root, aars, out, sources, test_classes = sys.argv[1:6]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
GIVEN_R = ['src/main/java/com/valmetia/R.java', 'src/main/java/com/valmetia/imemodule/R.java']
OWN_PACKAGES = {'com.valmetia', 'com.valmetia.imemodule'}
res_dir = os.path.join(root, 'src/main/res')
manifest = os.path.join(root, 'src/main/AndroidManifest.xml')
assets = os.path.join(out, 'merged-assets')
MAX_API = 29  # Debian's framework-res.apk


def qualifier_api(name):
    m = re.search(r'-v(\d+)$', name)
    return int(m.group(1)) if m else 0


def rewrite_res(src, dst):
    """Copies one AAR res/ folder, rewriting what aapt 1 cannot read."""
    for d in sorted(os.listdir(src)):
        if qualifier_api(d) > MAX_API:
            continue
        os.makedirs(os.path.join(dst, d), exist_ok=True)
        for f in os.listdir(os.path.join(src, d)):
            s_path, d_path = os.path.join(src, d, f), os.path.join(dst, d, f)
            if not f.endswith('.xml'):
                shutil.copyfile(s_path, d_path)
                continue
            text = open(s_path, encoding='utf-8').read()
            if d.startswith('values'):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
                text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
                text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
            else:
                text = text.replace('"@id/', '"@+id/')
            open(d_path, 'w', encoding='utf-8').write(text)


def given_ids():
    ids = {}
    for path in GIVEN_R:
        cls = None
        for line in open(os.path.join(root, path), encoding='utf-8'):
            m = re.match(r'\s*public static final class (\w+)', line)
            if m:
                cls = m.group(1)
                continue
            m = re.match(r'\s*public static int (\w+) = (0x[0-9a-fA-F]+|\d+);', line)
            if m and cls != 'styleable':
                ids[(cls, m.group(1))] = int(m.group(2), 0)
    return ids


def defined_resources():
    """(type, name) of every resource that src/main/res defines."""
    found = set()
    if not os.path.isdir(res_dir):
        return found
    for d in os.listdir(res_dir):
        folder_type = d.split('-')[0]
        for f in os.listdir(os.path.join(res_dir, d)):
            if folder_type != 'values':
                found.add((folder_type, f.split('.')[0]))
                if f.endswith('.xml'):
                    for n in re.findall(r'"@\+id/(\w+)"', open(os.path.join(res_dir, d, f), encoding='utf-8').read()):
                        found.add(('id', n))
                continue
            text = open(os.path.join(res_dir, d, f), encoding='utf-8').read()
            for tag, name in re.findall(r'<(\w[\w-]*)\s+(?:type="\w+"\s+)?name="([^"]+)"', text):
                if tag == 'item':
                    m = re.search(r'<item\s+name="%s"\s+type="(\w+)"|<item\s+type="(\w+)"\s+name="%s"' % (re.escape(name), re.escape(name)), text)
                    if m:
                        found.add((m.group(1) or m.group(2), name.replace('.', '_')))
                    continue
                rtype = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}.get(tag, tag)
                if rtype and tag not in ('enum', 'flag'):
                    found.add((rtype, name.replace('.', '_')))
    return found


def style_names():
    """Style names as written in res (dots), keyed by their R field name (underscores)."""
    names = {}
    for d in os.listdir(res_dir) if os.path.isdir(res_dir) else []:
        if d.startswith('values'):
            for f in os.listdir(os.path.join(res_dir, d)):
                for n in re.findall(r'<style\s+name="([^"]+)"', open(os.path.join(res_dir, d, f), encoding='utf-8').read()):
                    names[n.replace('.', '_')] = n
    return names


def write_pins(pins_dir):
    ids, defined, styles = given_ids(), defined_resources(), style_names()
    lines = []
    for (rtype, name), value in sorted(ids.items(), key=lambda kv: kv[1]):
        if (rtype, name) in defined:
            real = styles.get(name, name) if rtype == 'style' else name
            lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (rtype, real, value))
            # aapt 1 checks public.xml before it collects the layouts' @+id names: declare them here.
            if rtype == 'id':
                lines.append('  <item type="id" name="%s"/>' % name)
    os.makedirs(os.path.join(pins_dir, 'values'), exist_ok=True)
    open(os.path.join(pins_dir, 'values', 'public.xml'), 'w').write(
        '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(lines) + '\n</resources>\n')


def read_symbols(path):
    """R.txt lines: 'int type name value' and 'int[] styleable name { a, b }'."""
    syms = {}
    for line in open(path, encoding='utf-8'):
        parts = line.split(None, 3)
        if len(parts) == 4:
            syms[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return syms


def write_library_r(aar_names, merged, gen_dir):
    for name in aar_names:
        rtxt = os.path.join(aars, name, 'R.txt')
        mf = os.path.join(aars, name, 'AndroidManifest.xml')
        if not os.path.isfile(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        package = re.search(r'package="([^"]+)"', open(mf, encoding='utf-8').read()).group(1)
        if package in OWN_PACKAGES:
            continue
        classes = {}
        for (rtype, sym), (kind, value) in read_symbols(rtxt).items():
            linked = merged.get((rtype, sym))
            if linked is None and rtype == 'styleable' and '_android_' in sym:
                # An attribute newer than the linked framework (android:lStar): read the
                # library's own attribute of that name instead.
                linked = merged.get((rtype, sym.replace('_android_', '_')))
            if linked is None:
                linked = (kind, '{ }' if kind == 'int[]' else '0')
            classes.setdefault(rtype, []).append((kind, sym, linked[1]))
        src = ['package %s;' % package, '', 'public final class R {']
        for rtype in sorted(classes):
            src.append('  public static final class %s {' % rtype)
            for kind, sym, value in sorted(classes[rtype], key=lambda e: e[1]):
                if kind == 'int[]':
                    value = 'new int[] ' + value
                src.append('    public static %s %s = %s;' % (kind, sym, value))
            src.append('  }')
        src.append('}')
        pdir = os.path.join(gen_dir, *package.split('.'))
        os.makedirs(pdir, exist_ok=True)
        open(os.path.join(pdir, 'R.java'), 'w').write('\n'.join(src) + '\n')


def main():
    aar_res = os.path.join(out, 'aar-res')
    aar_names = sorted(n for n in os.listdir(aars) if os.path.isdir(os.path.join(aars, n, 'res')) and n != 'test-monitor')
    for name in aar_names:
        marker = os.path.join(aar_res, name + '.done')
        if not os.path.exists(marker):
            shutil.rmtree(os.path.join(aar_res, name), ignore_errors=True)
            rewrite_res(os.path.join(aars, name, 'res'), os.path.join(aar_res, name))
            open(marker, 'w').close()
    pins = os.path.join(out, 'res-pins')
    write_pins(pins)
    gen = os.path.join(out, 'aapt-r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(assets, exist_ok=True)
    src_assets = os.path.join(root, 'src/main/assets')
    if os.path.isdir(src_assets):
        shutil.copytree(src_assets, assets, dirs_exist_ok=True)
    apk = os.path.join(out, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK,
           '-F', apk, '-J', gen, '--output-text-symbols', gen, '-A', assets]
    for d in ([res_dir] if os.path.isdir(res_dir) else []) + [pins] + [os.path.join(aar_res, n) for n in aar_names]:
        cmd += ['-S', d]
    subprocess.run(cmd, check=True, stdout=subprocess.DEVNULL)
    merged = read_symbols(os.path.join(gen, 'R.txt'))
    # The program's own R classes are the given ones: aapt's copy for the manifest package is not used.
    write_library_r(aar_names, merged, sources)
    cfg_dir = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(cfg_dir, exist_ok=True)
    package = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
    open(os.path.join(cfg_dir, 'test_config.properties'), 'w').write(
        'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=%s\n'
        % (apk, manifest, assets, package))


main()
