#!/bin/sh
# Regenerates the sample audio (and the podcast cover, a spectrogram of tone2) from tones. Needs sox and lame.
# Run from the repository root: sh stubs/contenthost/make-audio.sh
set -e
W=stubs/contenthost/www
A=src/main/assets/Audio617190
mkdir -p "$W/audio" "$W/podcast" "$A"
# out title year seconds sox-synth-args...
make() {
    out=$1 title=$2 year=$3 len=$4; shift 4
    sox -n -r 22050 -c 1 -b 16 /tmp/make-audio.wav synth "$len" "$@" fade 0.1 "$len" 0.3 gain -6
    case $out in *tone2*) sox /tmp/make-audio.wav -n spectrogram -r -x 160 -y 160 -o "$W/podcast/cover.png";; esac
    lame --quiet -t -m m -b 32 --id3v2-only --tt "$title" --ta "Mivorio Sample Band" \
        --tl "Sample Tones" --ty "$year" /tmp/make-audio.wav "$out"
}
make "$W/audio/tone1.mp3" "Sine Tone, A 440" 2019 3 sine 440
make "$W/audio/tone2.mp3" "Rising Sweep" 2020 3 sine 300-900
make "$W/audio/tone3.mp3" "Soft Noise" 2021 2 pinknoise
make "$A/chime1.mp3" "Chime One" 2019 3 sine 880 synth 3 sine mix 1320
make "$A/chime2.mp3" "Chime Two" 2020 2 triangle 660
make "$A/chime3.mp3" "Low Hum" 2021 4 sine 110 tremolo 4 60
rm -f /tmp/make-audio.wav
