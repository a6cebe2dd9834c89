#!/usr/bin/env bash
# Unpacks the AARs' classes onto the class path, makes the asset databases from SQL, lays out the
# stand-in server's data, generates the protobuf classes, and makes R and the resource package
# with Debian's aapt. Called by Maven in generate-sources: android.sh <basedir> <app package>
set -euo pipefail
base=$1; pkg=$2
t=$base/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar-x"
res_args=(); extra=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  dest=$t/classes
  case "$name" in androidx.test.*) dest=$t/test-classes ;; esac
  if [ -f "$dir/classes.jar" ]; then unzip -qn "$dir/classes.jar" -d "$dest" || [ $? = 11 ]; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# Assets: src/main/assets as it is, and each src/main/assets-sql/X.sql made into the database X.db.
assets=$t/assets
rm -rf "$assets" && mkdir -p "$assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$assets/"
if [ -d "$base/src/main/assets-sql" ]; then
  (cd "$base/src/main/assets-sql" && find . -name '*.sql') | while read -r sql; do
    db=$assets/${sql%.sql}.db
    mkdir -p "$(dirname "$db")"
    sqlite3 "$db" < "$base/src/main/assets-sql/$sql"
  done
fi
# The stand-in server's data folder, target/server-data: stubs/standins/server/data as it is, and
# for each guide of the bundled guide's Guides table the downloadable archive
# ios/urchin_5/offline/<id>.zip (guide.db, images.db, tiles.db, manifest.json) and the online
# database ios/urchin_5/loc/<id>.db, made from the bundled guide's SQL with the Location rows
# outside the guide left out. The Guides rows then get the archives' real sizes.
if [ -f "$assets/guide/guide.db" ] && [ -f "$base/src/main/assets-sql/guide/guide.sql" ]; then
  server=$t/server-data
  rm -rf "$server" "$t/server-guides"
  mkdir -p "$server/ios/urchin_5/offline" "$server/ios/urchin_5/loc"
  [ -d "$base/stubs/standins/server/data" ] && cp -r "$base/stubs/standins/server/data/." "$server/"
  sqlite3 -separator '|' "$assets/guide/guide.db" "SELECT _id, path FROM Guides" |
  while IFS='|' read -r id path; do
    g=$t/server-guides/$id
    mkdir -p "$g"
    { cat "$base/src/main/assets-sql/guide/guide.sql"
      echo "DELETE FROM Location WHERE NOT (path = '$path' OR path LIKE '$path/%');"; } | sqlite3 "$g/guide.db"
    cp "$assets/guide/images.db" "$assets/guide/tiles.db" "$g/"
    cp "$g/guide.db" "$server/ios/urchin_5/loc/$id.db"
    python3 - "$assets/guide/guide.db" "$id" "$g" "$server/ios/urchin_5/offline/$id.zip" <<'EOPY'
import json, os, sqlite3, sys, zipfile
bundled, gid, folder, archive = sys.argv[1:]
db = sqlite3.connect(bundled)
row = db.execute("SELECT name, path, timestamp, dropped_locs, tiles_format, suggestions_version"
                 " FROM Guides WHERE _id = ?", (gid,)).fetchone()
files = ["guide.db", "images.db", "tiles.db"]
unpacked = sum(os.path.getsize(os.path.join(folder, f)) for f in files)
manifest = {"id": gid, "name": row[0], "path": row[1], "timestamp": row[2], "droppedLocs": row[3],
            "tiles_format": row[4], "suggestions_version": row[5], "sizeUncompressed": unpacked}
with zipfile.ZipFile(archive, "w", zipfile.ZIP_DEFLATED) as z:
    for f in files:
        z.write(os.path.join(folder, f), f)
    z.writestr("manifest.json", json.dumps(manifest))
db.execute("UPDATE Guides SET sizebytes = ?, uncompressed = ? WHERE _id = ?",
           (os.path.getsize(archive), unpacked, gid))
db.commit()
EOPY
  done
fi
protoc --java_out="$t/generated-sources/r" -I "$base/src/main/proto" "$base"/src/main/proto/*.proto
manifest=$base/src/main/AndroidManifest.xml
joined=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay ${joined:+--extra-packages "$joined"} \
  -J "$t/generated-sources/r" -M "$manifest" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$manifest
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
EOP
