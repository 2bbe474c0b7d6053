#!/usr/bin/env python3
"""Adds the merged assets (target/merged-assets, filled by link_resources.py and by the Rime data
step) to the linked resources.ap_ under assets/, as an APK holds them: Robolectric's binary
resources read assets from the resource APK only.
Usage: pack_assets.py RESOURCES_AP_ ASSETS_DIR
"""
import os, sys, zipfile

apk, assets = sys.argv[1:3]
with zipfile.ZipFile(apk) as z:
    kept = [(i, z.read(i.filename)) for i in z.infolist() if not i.filename.startswith('assets/')]
with zipfile.ZipFile(apk, 'w') as z:
    for info, data in kept:
        z.writestr(info, data)
    for folder, _, files in os.walk(assets):
        for name in sorted(files):
            path = os.path.join(folder, name)
            z.write(path, 'assets/' + os.path.relpath(path, assets).replace(os.sep, '/'), zipfile.ZIP_STORED)
