#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to target/aars, puts their classes on the class path
# and makes R.java for the app and for every library package with Debian's aapt.
set -euo pipefail
target=target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$target/aar/$name"
	unzip -q -o "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then
		case "$name" in
			androidx.test*) unzip -q -o "$dir/classes.jar" -d "$target/test-classes" ;;
			*) unzip -q -o "$dir/classes.jar" -d "$target/classes" ;;
		esac
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
	-M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
	--extra-packages "$extra" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-A src/main/assets -F "$target/resources.ap_"
