/*
 * Rewrites an APK in place so that resource type ids 1 and 4 trade places, then exchanges the same
 * ids in every generated R.java and checks the app's ids against a committed R.java. main copies
 * each zip entry to a temporary archive, passing resources.arsc through arsc, pkg and entries, and
 * compiled XML through xml. Each pass edits the wrapped byte array with absolute little-endian
 * reads and writes, so no chunk changes size. After the new archive replaces the input, the R.java
 * files are rewritten, and a mismatch in any id that the source uses ends the run with exit status
 * 1.
 */
import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step after aapt. aapt v1 insists that attr is resource type 1, but the committed R.java has
 * anim at 0x7f01 and attr at 0x7f04, so public.xml gives aapt the two type ids swapped. This swaps
 * 0x01 and 0x04 back in the compiled resources (resources.arsc and every compiled XML file) and in
 * the library R classes that aapt generated, then checks the ids that the app's code uses against the committed R.java.
 *
 * Usage: java ResTypeSwap.java APK GEN_DIR COMMITTED_R_JAVA
 */
public class ResTypeSwap {
    /**
     * Only package 0x7f ids change: 0x7f010003 becomes 0x7f040003 and back, while 0x7f020003 or
     * 0x01010000 return as they were; the mask clears just the type byte.
     */
    static int swapId(int id) {
        if ((id >>> 24) != 0x7f) return id;
        int t = (id >> 16) & 0xff;
        if (t == 1) return (id & 0xff00ffff) | (4 << 16);
        if (t == 4) return (id & 0xff00ffff) | (1 << 16);
        return id;
    }

    /**
     * Android's reference and attribute value types, plain and dynamic, are 1, 2, 7 and 8; the
     * data of strings, integers and the like is not an id, so it is left alone.
     */
    static void value(ByteBuffer b, int at) { // Res_value: size(2) res0(1) dataType(1) data(4)
        int type = b.get(at + 3) & 0xff;
        if (type == 1 || type == 2 || type == 7 || type == 8) b.putInt(at + 4, swapId(b.getInt(at + 4)));
    }

    /**
     * Chunks are walked from the end of the table header up to the total size at offset 4, and
     * only package chunks (0x0200) are edited.
     */
    static void arsc(ByteBuffer b) {
        int pos = b.getShort(2) & 0xffff, end = b.getInt(4);
        while (pos < end) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0200) pkg(b, pos);
            pos += size;
        }
    }

    /**
     * The type-strings offset sits at 268 in the package header, after its id and 256-byte name;
     * swapping pool entries 0 and 3 keeps each type name with its new id.
     */
    static void pkg(ByteBuffer b, int p) {
        int typeStrings = p + b.getInt(p + 268);
        int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
        int o0 = b.getInt(offsets), o3 = b.getInt(offsets + 12); // type names 1 and 4
        b.putInt(offsets, o3);
        b.putInt(offsets + 12, o0);
        // Type and typeSpec chunks both hold their type id at byte 8, and 5 - id maps 1 to 4 and 4
        // to 1; only type chunks carry entries.
        int pos = p + (b.getShort(p + 2) & 0xffff), end = p + b.getInt(p + 4);
        while (pos < end) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0201 || type == 0x0202) {
                int id = b.get(pos + 8) & 0xff;
                if (id == 1 || id == 4) b.put(pos + 8, (byte) (5 - id));
            }
            if (type == 0x0201) entries(b, pos);
            pos += size;
        }
    }

    /**
     * An offset of -1 marks an absent entry. A simple entry keeps its value at e + 8, while a
     * complex entry (flag 1) has a parent id there, a count at e + 12 and 12-byte map items, each
     * an attribute id followed by a value.
     */
    static void entries(ByteBuffer b, int t) {
        int header = b.getShort(t + 2) & 0xffff, count = b.getInt(t + 12), start = t + b.getInt(t + 16);
        for (int i = 0; i < count; i++) {
            int off = b.getInt(t + header + 4 * i);
            if (off == -1) continue;
            int e = start + off, flags = b.getShort(e + 2) & 0xffff;
            if ((flags & 1) == 0) {
                value(b, e + 8);
                continue;
            }
            b.putInt(e + 8, swapId(b.getInt(e + 8)));
            int n = b.getInt(e + 12), m = e + (b.getShort(e) & 0xffff);
            for (int j = 0; j < n; j++, m += 12) {
                b.putInt(m, swapId(b.getInt(m)));
                value(b, m + 4);
            }
        }
    }

    /**
     * Resource-map chunks (0x0180) hold attribute ids only, while start-element chunks (0x0102)
     * give the attribute start, stride and count, and each attribute's typed value sits 12 bytes
     * into it.
     */
    static void xml(ByteBuffer b) {
        int pos = b.getShort(2) & 0xffff, end = b.getInt(4);
        while (pos < end) {
            int type = b.getShort(pos) & 0xffff, header = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0180) {
                for (int i = pos + header; i < pos + size; i += 4) b.putInt(i, swapId(b.getInt(i)));
            } else if (type == 0x0102) {
                int ext = pos + header, start = b.getShort(ext + 8) & 0xffff, step = b.getShort(ext + 10) & 0xffff;
                int n = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < n; i++) value(b, ext + start + i * step + 12);
            }
            pos += size;
        }
    }

    public static void main(String[] args) throws IOException {
        Path apk = Paths.get(args[0]), tmp = Paths.get(args[0] + ".tmp");
        try (ZipFile in = new ZipFile(apk.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] data = in.getInputStream(e).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (e.getName().equals("resources.arsc")) arsc(b);
                else if (e.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 3) xml(b);
                ZipEntry n = new ZipEntry(e.getName());
                // ZipOutputStream needs the size and CRC of a stored entry before it is written,
                // and here they are taken from the edited bytes; deflated entries get them
                // computed.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setMethod(ZipEntry.STORED);
                    n.setSize(data.length);
                    n.setCrc(crc.getValue());
                }
                out.putNextEntry(n);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);

        // Hex literals 0x7f01xxxx and 0x7f04xxxx get the type digit exchanged, e.g. 0x7f010002
        // becomes 0x7f040002.
        Pattern hex = Pattern.compile("0x7f0([14])([0-9a-f]{4})");
        Path appR = Paths.get(args[1], "com/ixvorix/mylaundry/R.java");
        List<Path> rs = new ArrayList<>();
        try (var walk = Files.walk(Paths.get(args[1]))) {
            walk.filter(p -> p.getFileName().toString().equals("R.java")).forEach(rs::add);
        }
        for (Path r : rs) {
            String s = Files.readString(r);
            Matcher m = hex.matcher(s);
            StringBuffer sb = new StringBuffer();
            while (m.find()) m.appendReplacement(sb, "0x7f0" + (m.group(1).equals("1") ? "4" : "1") + m.group(2));
            m.appendTail(sb);
            Files.writeString(r, sb.toString());
        }
        Map<String, Integer> committed = ids(Files.readString(Paths.get(args[2])));
        Map<String, Integer> generated = ids(Files.readString(appR));
        Set<String> used = new HashSet<>();
        Pattern ref = Pattern.compile("\\bR\\.(\\w+)\\.(\\w+)");
        // The source tree is taken as three directories above the committed R.java, and each .java
        // file in it is scanned for R.type.name references.
        try (var walk = Files.walk(Paths.get(args[2]).getParent().getParent().getParent())) {
            for (Path java : (Iterable<Path>) walk.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = ref.matcher(Files.readString(java));
                while (m.find()) used.add(m.group(1) + "/" + m.group(2));
            }
        }
        List<String> bad = new ArrayList<>();
        for (Map.Entry<String, Integer> e : generated.entrySet()) {
            Integer want = committed.get(e.getKey());
            // A difference is reported only for an id present in both files and referenced in
            // source.
            if (want != null && !want.equals(e.getValue()) && used.contains(e.getKey()))
                bad.add(e.getKey() + " aapt=0x" + Integer.toHexString(e.getValue()) + " R.java=0x" + Integer.toHexString(want));
        }
        // The app's generated R.java is removed whether or not the check then fails.
        Files.delete(appR);
        if (!bad.isEmpty()) {
            System.err.println("Resource ids differ from the committed R.java (run the public.xml pinning):\n  " + String.join("\n  ", bad));
            System.exit(1);
        }
    }

    /**
     * A line naming a class sets the current type, and later int fields are keyed type/name;
     * Integer.decode reads both hex and decimal, and int[] fields do not match.
     */
    static Map<String, Integer> ids(String java) {
        Map<String, Integer> map = new HashMap<>();
        Pattern cls = Pattern.compile("class (\\w+)"), field = Pattern.compile("int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);");
        String type = "";
        for (String line : java.split("\n")) {
            Matcher c = cls.matcher(line), f = field.matcher(line);
            if (c.find()) type = c.group(1);
            else if (f.find()) map.put(type + "/" + f.group(1), Integer.decode(f.group(2)));
        }
        return map;
    }
}
