#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources.
#  1. puts classes.jar (+ libs/*.jar) of every unpacked AAR on the class path:
#     main-scope AARs -> target/classes, test-only AARs -> target/test-classes
#  2. runs Debian's aapt (v1) over app res + every AAR's res -> resources.ap_ + R.java
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources)
# usage: android-resources.sh <basedir> <min-sdk> <target-sdk>
set -euo pipefail
B="$1"; MIN_SDK="${2:-21}"; TARGET_SDK="${3:-29}"
T="$B/target"
FW="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
AAPT="${AAPT:-aapt}"
if ! command -v "$AAPT" >/dev/null || [ ! -f "$FW" ]; then
  echo "ERROR: needs Debian's aapt and framework-res.apk: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
MAIN="$T/aar/main"; ALL="$T/aar/all"
MANIFEST="$B/src/main/AndroidManifest.xml"
APP_RES="$B/src/main/res"; ASSETS="$B/src/main/assets"
GEN="$T/generated-sources/aapt"; OUT="$T/android"
mkdir -p "$T/classes" "$T/test-classes" "$GEN" "$OUT"

# 1. unzip each AAR once to target/aar/x/<artifactId>-<version>/, then its classes.jar (+ libs/*.jar)
#    main AARs -> target/classes, test-only AARs (e.g. androidx.test:monitor) -> target/test-classes
X="$T/aar/x"; mkdir -p "$X"
unpack_aar() { # <aar> <classes-dir>
  local d="$X/$(basename "$1" .aar)"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; unzip -qo "$1" -d "$d"
    # aapt v1 compatibility fixes of AAPT2-era library resources (values*/ only):
    #  - <id name="x"/>                      -> <item type="id" name="x"/>   ("Found tag id where item is expected")
    #  - <attr name="android:x" format="..."> -> no format                  ("Attribute "android:x" has already been defined")
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
        s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
        s{(<attr\b[^>]*?)\s+format="[^"]*"([^>]*\bname="android:)}{$1$2}g;
        s{(<attr\b[^>]*?\bname="android:[^"]*")\s+format="[^"]*"}{$1}g;'
      #  - EXPERIMENTAL (newer AndroidX/Material): drop -v30+ qualified dirs (they use API 30+ framework
      #    resources such as @android:color/system_neutral1_600), inline AAPT2 <macro>s,
      #    and declare android:lStar (API 31) as the app attr "android_lStar" so the R field name
      #    (ColorStateListItem_android_lStar) the library code uses still exists
      for q in "$d"/res/*-v3[0-9]* "$d"/res/*-v[4-9][0-9]*; do [ -d "$q" ] && rm -rf "$q"; done
      find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s{<attr\s+name="android:lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g;
        s{<dimen\s+name="([^"]+)"\s*>\s*(-?[0-9.]+%p?)\s*</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;'
      if grep -rqs '<macro ' "$d/res"; then
        perl -e '
          use strict; my %m; my @files = @ARGV;
          for my $f (@files) { open my $h, "<", $f or next; local $/; my $t = <$h>;
            while ($t =~ m{<macro\s+name="([^"]+)"\s*>(.*?)</macro>}gs) { $m{$1} = $2; } }
          for my $k (keys %m) { my $n = 0; while ($m{$k} =~ m{^\@macro/(\S+)$} && $n++ < 10) { $m{$k} = $m{$1}; } }
          for my $f (@files) { open my $h, "<", $f or next; local $/; my $t = <$h>; close $h; my $o = $t;
            $t =~ s{^[ \t]*<macro\s+name="[^"]+"\s*>.*?</macro>[ \t]*\n?}{}gms;
            $t =~ s{\@macro/([A-Za-z0-9_.]+)}{ exists $m{$1} ? $m{$1} : "\@macro/$1" }ge;
            if ($t ne $o) { open my $w, ">", $f; print $w $t; close $w; } }
        ' $(find "$d/res" -name '*.xml')
      fi
      #  - "@id/x" forward references in layouts etc. -> "@+id/x"     ("No resource found that matches the given name (at 'checkedButton' with value '@id/...')")
      find "$d/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
    fi
    touch "$d/.done"
  fi
  # keep META-INF/*.kotlin_module (Kotlin needs it for top-level/extension functions, e.g. core-ktx)
  # and META-INF/services; drop only the jar manifest and module-info
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  rm -f "$2/module-info.class" "$2/META-INF/MANIFEST.MF"
  return 0
}
main_dirs=()
for a in "$MAIN"/*.aar; do unpack_aar "$a" "$T/classes"; main_dirs+=("$X/$(basename "$a" .aar)"); done
for a in "$ALL"/*.aar; do [ -f "$MAIN/$(basename "$a")" ] || unpack_aar "$a" "$T/test-classes"; done

# 1b. Jetifier-lite: AARs built against the old support library (parse-android 1.17.3 uses
#     android.support.v4.app.NotificationCompat) -> AndroidX names, as Gradle's Jetifier would.
if [ -n "${JETIFY_CP:-}" ] && grep -rqs --include='*.class' 'android/support/' "$T/classes"; then
  java -cp "$JETIFY_CP" "$B/tools/Jetify.java" "$T/classes"
fi

# 2. aapt
args=(); pkgs=()
for d in "${main_dirs[@]}"; do d="$d/"
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then args+=(-S "${d}res"); fi
  # library R class only for AARs that have resources (non-empty R.txt)
  if [ -s "${d}R.txt" ]; then
    p=$(tr '\n' ' ' < "${d}AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
# assets: the app's and every AAR's (ThreeTenABP ships its time-zone data there), merged in one folder
rm -rf "$OUT/assets"; mkdir -p "$OUT/assets"
for d in "${main_dirs[@]}"; do [ -d "$d/assets" ] && cp -r "$d/assets/." "$OUT/assets/"; done
[ -d "$ASSETS" ] && cp -r "$ASSETS/." "$OUT/assets/"
asset_args=(-A "$OUT/assets")
rm -rf "$GEN"/*; 
set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  -M "$MANIFEST" -S "$APP_RES" "${args[@]}" "${asset_args[@]}" \
  -I "$FW" -J "$GEN" -F "$OUT/resources.ap_" \
  --extra-packages "$extra"
set +x

# 3. Robolectric config (same keys the Android Gradle plugin writes)
mkdir -p "$T/test-classes/com/android/tools"
pkg=$(tr '\n' ' ' < "$MANIFEST" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_merged_assets=$OUT/assets
android_custom_package=$pkg
PROPS
# 4. BuildConfig, as the Android Gradle plugin would write it, with the fields the code reads
mkdir -p "$GEN/${pkg//.//}"
cat > "$GEN/${pkg//.//}/BuildConfig.java" <<JAVA
package $pkg;

public final class BuildConfig {
  public static final String S3_ENDPOINT = "${S3_ENDPOINT:-}";
}
JAVA
echo "aapt: $(ls -la "$OUT/resources.ap_")"
