#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their jars' classes on the main and
# test class paths, and runs Debian's aapt to make R (for the app and each AAR package that has
# resources) and the resource APK that Robolectric loads.
set -e
aars=$1 classes=$2 test_classes=$3 gen=$4 apk=$5 framework=$6
mkdir -p "$classes" "$test_classes" "$gen"
res_args=() packages=()
for scope in main test; do
    out=$classes; [ $scope = test ] && out=$test_classes
    while IFS= read -r aar; do
        dir=$aars/unpacked/${aar#$aars/}; dir=${dir%.aar}
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && { unzip -qo "$jar" -x "META-INF/*" -d "$out" || [ $? = 11 ]; }
        done
        if [ $scope = main ]; then
            [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
            fi
        fi
    done < <(find "$aars/$scope" -name '*.aar' | sort)
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I "$framework" -J "$gen" --extra-packages "$extra" -F "$apk"
