#!/usr/bin/env python3
"""Makes the assets handwriting/mmah.bin and handwriting/character_frequency.bin.

mmah.bin (read by HanziLookupRecognizer.load): the stroke medians of npm's hanzi-writer-data
(from Make Me a Hanzi), each character analysed into sub-strokes the way HanziLookupRecognizer
analyses drawn ink. Little endian: an 8-byte character count, then per character its UTF-8 bytes,
a 2-byte stroke count, an 8-byte sub-stroke count and 3 bytes per sub-stroke (direction, length,
centre x << 4 | centre y).

character_frequency.bin (read by HandwritingCandidateRanker.load): how often each character
occurs in Debian's rime-essay (the weights of the words it appears in, summed), after OpenCC's
t2s turns the essay's traditional text into simplified. Big endian: an int count, then per
character a UTF-16 char and an int.

Only characters of one UTF-16 unit that the essay has (in its traditional text or in the
simplified one) and that fit the recognizer's limits (48 strokes, 64 sub-strokes) are kept: about
9,500 of hanzi-writer-data's 9,574, less the radical and component forms. The frequency list is
limited to the characters of mmah.bin.
Usage: make_handwriting_data.py OUT_DIR CACHE_DIR
"""
import json, math, os, struct, subprocess, sys, tarfile

PACKAGE = 'hanzi-writer-data@2.0.1'
TARBALL = 'hanzi-writer-data-2.0.1.tgz'
ESSAY = '/usr/share/rime-data/essay.txt'
MAX_STROKES = 48
MAX_SUB_STROKES = 64
# Make Me a Hanzi draws in a 1024 box with y pointing up and the top at y = 900.
SOURCE_SIZE = 1024
SOURCE_TOP = 900
MIN_SEGMENT_LENGTH = 12.5
MAX_LOCAL_LENGTH_RATIO = 1.1
MAX_RUNNING_LENGTH_RATIO = 1.09


def round_half_up(value):
    # Kotlin's roundToInt.
    return int(math.floor(value + 0.5))


def distance(a, b):
    return math.hypot(a[0] - b[0], a[1] - b[1])


def normalize(medians):
    scale = 255.0 / SOURCE_SIZE
    strokes = []
    for median in medians:
        points = [(min(max(round_half_up(x * scale), 0), 255), min(max(round_half_up((SOURCE_TOP - y) * scale), 0), 255))
                  for x, y in median]
        if len(points) == 1:
            points = points * 2
        if points:
            strokes.append(points)
    return strokes


def pivot_indexes(stroke):
    """HanziLookupRecognizer.pivotIndexes."""
    if len(stroke) <= 2:
        return [0, len(stroke) - 1]
    pivots = [False] * len(stroke)
    pivots[0] = True
    previous, last_pivot, current = 0, 0, 1
    last_pivot_length = distance(stroke[last_pivot], stroke[current])
    local_length = last_pivot_length
    for i in range(2, len(stroke)):
        point = stroke[i]
        segment = distance(stroke[current], point)
        local_length += segment
        last_pivot_length += segment
        if (local_length > MAX_LOCAL_LENGTH_RATIO * distance(stroke[previous], point) or
                last_pivot_length > MAX_RUNNING_LENGTH_RATIO * distance(stroke[last_pivot], point)):
            if pivots[previous] and distance(stroke[previous], stroke[current]) < MIN_SEGMENT_LENGTH:
                pivots[previous] = False
            pivots[current] = True
            last_pivot = current
            last_pivot_length = segment
        previous = current
        current = i
        local_length = segment
    pivots[current] = True
    if previous != 0 and pivots[previous] and distance(stroke[previous], stroke[current]) < MIN_SEGMENT_LENGTH:
        pivots[previous] = False
    return [i for i, p in enumerate(pivots) if p]


def analyze(strokes):
    """HanziLookupRecognizer.analyze: sub-strokes as (direction, length, packed centre)."""
    xs = [p[0] for s in strokes for p in s]
    ys = [p[1] for s in strokes for p in s]
    left, right, top, bottom = min(xs), max(xs), min(ys), max(ys)
    width, height = right - left, bottom - top
    size = max(width, height, 1)
    sub_strokes = []
    for stroke in strokes:
        previous_pivot = 0
        for pivot in pivot_indexes(stroke):
            if pivot == previous_pivot:
                continue
            start, end = stroke[previous_pivot], stroke[pivot]
            angle = math.pi - math.atan2(start[1] - end[1], start[0] - end[0])
            direction = round_half_up(angle * 256.0 / math.pi / 2.0)
            if direction >= 256:
                direction = 0
            length = round_half_up(min(distance(start, end) / math.hypot(size, size), 1.0) * 255.0)
            cx, cy = (start[0] + end[0]) / 2.0, (start[1] + end[1]) / 2.0
            if width > height:
                cx -= left
                cy = cy - top + (size - height) / 2.0
            else:
                cx = cx - left + (size - width) / 2.0
                cy -= top
            centre_x = min(max(round_half_up(cx / size * 15.0), 0), 15)
            centre_y = min(max(round_half_up(cy / size * 15.0), 0), 15)
            sub_strokes.append((min(max(direction, 0), 255), min(max(length, 0), 255), centre_x << 4 | centre_y))
            previous_pivot = pivot
    return sub_strokes


def fetch_tarball(cache_dir):
    path = os.path.join(cache_dir, TARBALL)
    if not os.path.exists(path):
        os.makedirs(cache_dir, exist_ok=True)
        subprocess.run(['npm', 'pack', PACKAGE, '--prefer-offline', '--silent', '--pack-destination', cache_dir],
                       check=True, stdout=subprocess.DEVNULL)
    return path


def read_medians(tarball):
    characters = {}
    with tarfile.open(tarball) as archive:
        for member in archive:
            name = os.path.basename(member.name)
            hanzi = name[:-len('.json')]
            if not member.isfile() or not name.endswith('.json') or len(hanzi) != 1 or ord(hanzi) > 0xFFFF:
                continue
            characters[hanzi] = json.load(archive.extractfile(member))['medians']
    return characters


def essay_frequencies(cache_dir):
    words, weights = [], []
    with open(ESSAY, encoding='utf-8') as essay:
        for line in essay:
            fields = line.rstrip('\n').split('\t')
            if len(fields) >= 2 and fields[0]:
                words.append(fields[0])
                weights.append(int(fields[1]))
    traditional = os.path.join(cache_dir, 'essay-words.txt')
    simplified = os.path.join(cache_dir, 'essay-words-simplified.txt')
    with open(traditional, 'w', encoding='utf-8') as out:
        out.write('\n'.join(words) + '\n')
    subprocess.run(['opencc', '-c', 't2s.json', '-i', traditional, '-o', simplified], check=True)
    with open(simplified, encoding='utf-8') as converted:
        simplified_words = converted.read().split('\n')[:len(words)]
    frequencies = {}
    for word, weight in zip(simplified_words, weights):
        for character in word:
            frequencies[character] = frequencies.get(character, 0) + weight
    return frequencies, set(''.join(words)) | set(frequencies)


def main():
    out_dir, cache_dir = sys.argv[1:3]
    medians = read_medians(fetch_tarball(cache_dir))
    frequencies, essay_characters = essay_frequencies(cache_dir)
    records = []
    for hanzi, character_medians in medians.items():
        if hanzi not in essay_characters:
            continue
        strokes = normalize(character_medians)
        sub_strokes = analyze(strokes)
        if len(strokes) > MAX_STROKES or not sub_strokes or len(sub_strokes) > MAX_SUB_STROKES:
            continue
        records.append((hanzi, len(strokes), sub_strokes))
    # Common characters first: on equal scores the recognizer keeps the earlier one ahead.
    records.sort(key=lambda record: (-frequencies.get(record[0], 0), record[0]))

    os.makedirs(out_dir, exist_ok=True)
    with open(os.path.join(out_dir, 'mmah.bin'), 'wb') as out:
        out.write(struct.pack('<Q', len(records)))
        for hanzi, stroke_count, sub_strokes in records:
            out.write(hanzi.encode('utf-8'))
            out.write(struct.pack('<HQ', stroke_count, len(sub_strokes)))
            out.write(bytes(value for sub_stroke in sub_strokes for value in sub_stroke))
    ranked = [(hanzi, min(frequencies[hanzi], 0x7FFFFFFF)) for hanzi, _, _ in records if frequencies.get(hanzi)]
    with open(os.path.join(out_dir, 'character_frequency.bin'), 'wb') as out:
        out.write(struct.pack('>i', len(ranked)))
        for hanzi, frequency in ranked:
            out.write(struct.pack('>Hi', ord(hanzi), frequency))


if __name__ == '__main__':
    main()
