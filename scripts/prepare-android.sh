#!/usr/bin/env bash
# Build step run by Maven (generate-sources), from the project folder:
#  1. the classes of every AAR in target/aar go into target/classes, where javac and the tests
#     find them (Maven puts no AAR on a class path);
#  2. an R class for each AAR package, made from its R.txt, each resource id unique;
#  3. the resource APK that Robolectric loads, built by Debian's aapt against framework-res.apk;
#  4. the stand-in origin server's self-signed certificate and the trust store that points at it,
#     and the update it serves: this app at versionCode 2 (1.1), signed with that certificate.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
mkdir -p "$work" "$target/classes" "$target/generated-sources/aar-r" "$target/standin"

for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  [ -f "$work/$name/done" ] && continue
  rm -rf "${work:?}/$name" && mkdir -p "$work/$name"
  (cd "$work/$name" && jar xf "$OLDPWD/$aar" classes.jar R.txt AndroidManifest.xml)
  [ -f "$work/$name/classes.jar" ] && (cd "$target/classes" && jar xf "$OLDPWD/$work/$name/classes.jar")
  touch "$work/$name/done"
done

# R.txt lines: "int <type> <name> <id>" or "int[] styleable <name> { ... }". Every (type, name)
# gets one id, shared by all packages that list it; styleable arrays and indexes stay as given.
for dir in "$work"/*/; do
  if [ -s "$dir/R.txt" ]; then
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    echo "$package $dir/R.txt"
  fi
done | awk -v out="$target/generated-sources/aar-r" '
  {
    package = $1; file = $2; delete fields; types = ""
    while ((getline line < file) > 0) {
      split(line, part, " ")
      type = part[2]; name = part[3]
      if (part[1] == "int[]") {
        value = substr(line, index(line, "{")); gsub(/[{}]/, "", value)
        entry = "public static int[] " name " = new int[] {" value "};"
      } else if (type == "styleable") {
        entry = "public static int " name " = " part[4] ";"
      } else {
        if (!((type, name) in ids)) ids[type, name] = sprintf("0x%08x", 2113929216 + ++count)
        entry = "public static int " name " = " ids[type, name] ";"
      }
      if (!(type in fields)) types = types " " type
      fields[type] = fields[type] "\n    " entry
    }
    close(file)
    path = package; gsub(/\./, "/", path)
    system("mkdir -p " out "/" path)
    target = out "/" path "/R.java"
    printf "package %s;\n\npublic final class R {", package > target
    split(substr(types, 2), list, " ")
    for (i = 1; i in list; i++)
      printf "\n  public static final class %s {%s\n  }", list[i], fields[list[i]] > target
    print "\n}" > target
    close(target)
  }'

aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I "$framework" \
  -F "$target/melbelio-resources.apk"

# The stand-in origin server answers as origin.example and updates.example (stubs/hosts).
if [ ! -f "$target/standin/truststore.p12" ]; then
  keytool -genkeypair -alias origin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=origin.example -ext SAN=dns:origin.example,dns:updates.example \
    -keystore "$target/standin/origin.p12" -storetype PKCS12 -storepass standin
  keytool -exportcert -alias origin -keystore "$target/standin/origin.p12" \
    -storepass standin -file "$target/standin/origin.cer"
  keytool -importcert -noprompt -alias origin -file "$target/standin/origin.cer" \
    -keystore "$target/standin/truststore.p12" -storetype PKCS12 -storepass standin
fi

mkdir -p "$target/standin/update" "$target/standin/updates"
sed -E 's/android:versionCode="[0-9]+"/android:versionCode="2"/; s/android:versionName="[^"]*"/android:versionName="1.1"/' \
  src/main/AndroidManifest.xml > "$target/standin/update/AndroidManifest.xml"
aapt package -f -M "$target/standin/update/AndroidManifest.xml" -S src/main/res -I "$framework" \
  -F "$target/standin/update/unsigned.apk"
apksigner sign --ks "$target/standin/origin.p12" --ks-pass pass:standin --min-sdk-version 23 --v4-signing-enabled false \
  --out "$target/standin/updates/App-1.1.apk" "$target/standin/update/unsigned.apk"
