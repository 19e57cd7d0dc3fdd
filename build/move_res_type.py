#!/usr/bin/env python3
"""Moves one resource type of the app's package to another type id in a packaged .ap_.

Debian's aapt refuses any type but attr at type id 0x01 ("First type is not attr!"), while the
first commit's R.java has the array type there (0x7f01xxxx). res/values/public.xml therefore gives
the arrays a free type id, and this step renumbers that type in resources.arsc to the id R.java
holds. The slot it takes must be empty. Usage: move_res_type.py APK FROM_ID TO_ID
"""
import struct
import sys
import zipfile


def read_pool(data, offset):
    """Returns the strings of a UTF-8 string pool chunk and its size."""
    _, header_size, size, count, _, flags, strings_start, _ = struct.unpack_from('<HHIIIIII', data, offset)
    if not flags & 0x100:
        sys.exit('type string pool is not UTF-8')
    strings = []
    for entry in struct.unpack_from('<%dI' % count, data, offset + header_size):
        p = offset + strings_start + entry
        for _ in range(2):  # character count, then byte count
            n = data[p]
            p += 1
            if n & 0x80:
                n = ((n & 0x7F) << 8) | data[p]
                p += 1
        strings.append(data[p:p + n].decode('utf-8'))
    return strings, size


def write_pool(strings):
    body = b''
    offsets = []
    for s in strings:
        raw = s.encode('utf-8')
        if len(raw) > 127:
            sys.exit('type name too long')
        offsets.append(len(body))
        body += bytes([len(s), len(raw)]) + raw + b'\0'
    body += b'\0' * (-len(body) % 4)
    header_size = 28
    strings_start = header_size + 4 * len(strings)
    size = strings_start + len(body)
    return struct.pack('<HHIIIIII', 0x0001, header_size, size, len(strings), 0, 0x100, strings_start, 0) + \
        struct.pack('<%dI' % len(strings), *offsets) + body


def move(arsc, from_id, to_id):
    data = bytearray(arsc)
    _, _, table_size, _ = struct.unpack_from('<HHII', data, 0)
    _, _, global_pool_size = struct.unpack_from('<HHI', data, 12)
    package = 12 + global_pool_size
    _, package_header_size, package_size, _ = struct.unpack_from('<HHII', data, package)
    type_strings, key_strings = struct.unpack_from('<II', data, package + 268)[0], struct.unpack_from('<I', data, package + 276)[0]

    names, pool_size = read_pool(data, package + type_strings)
    while len(names) < from_id:
        names.append('<empty>')
    if names[to_id - 1] != '<empty>':
        sys.exit('type slot %d is taken by %s' % (to_id, names[to_id - 1]))
    names[to_id - 1], names[from_id - 1] = names[from_id - 1], '<empty>'
    pool = write_pool(names)
    delta = len(pool) - pool_size
    data[package + type_strings:package + type_strings + pool_size] = pool
    struct.pack_into('<I', data, package + 276, key_strings + delta)
    struct.pack_into('<I', data, package + 4, package_size + delta)
    struct.pack_into('<I', data, 4, table_size + delta)

    p = package + key_strings + delta
    while p < package + package_size + delta:
        chunk_type, _, chunk_size = struct.unpack_from('<HHI', data, p)
        if chunk_type in (0x0201, 0x0202) and data[p + 8] == from_id:
            data[p + 8] = to_id
        p += chunk_size
    return bytes(data)


def main():
    apk, from_id, to_id = sys.argv[1], int(sys.argv[2], 0), int(sys.argv[3], 0)
    with zipfile.ZipFile(apk) as zin:
        entries = [(info, zin.read(info.filename)) for info in zin.infolist()]
    with zipfile.ZipFile(apk, 'w') as zout:
        for info, content in entries:
            if info.filename == 'resources.arsc':
                content = move(content, from_id, to_id)
            zout.writestr(info, content)


if __name__ == '__main__':
    main()
