#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to target/aar (their classes into the class
# output, since Maven puts no AAR on a class path), runs Debian's aapt over the app's resources and
# theirs to make R and target/resources.ap_, and tells Robolectric where these are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # unpack <aar dir> <class output>
	for aar in "$target/aar/$1"/*.aar; do
		dir="$target/aar/unpacked/$(basename "$aar" .aar)"
		rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? -eq 11 ]; fi
		done
	done
}
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
unpack main "$target/classes"
unpack test "$target/test-classes"

res=() packages=()
for aar in "$target/aar/main"/*.aar; do
	dir="$target/aar/unpacked/$(basename "$aar" .aar)"
	[ -d "$dir/res" ] && res+=(-S "$dir/res")
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	--extra-packages "$extra" -I "$framework" -A src/main/assets \
	-J "$target/generated-sources/r" -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
EOF
