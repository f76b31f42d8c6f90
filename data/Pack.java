import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Packs each folder data/<ID>/ into <out>/<ID>.prc, a container in the layout sldPRCFile reads:
 * a 76-byte header (the id as name, the rest zero), the record count (u16), one 10-byte record per
 * resource (class id, index u16, absolute offset u32; all big-endian), then the bodies in record
 * order. Resources come from the files of the folder, sorted by class, then index:
 *   <CLASS>_<index>[.<ext>]  resource (CLASS, index) holding the file's bytes;
 *   VERS_0.txt               "major.minor", stored as two unsigned shorts;
 *   <CLASS>.txt              UTF-8 text split at blank lines, block i becoming (CLASS, i).
 * CLASS has exactly 4 characters, index is decimal.
 * Usage: java data/Pack.java data target/bases
 */
public class Pack
{
	record Resource(String type, int index, byte[] data) {}

	public static void main(String[] args) throws IOException
	{
		File out = new File(args[1]);
		out.mkdirs();
		for (File dir : new File(args[0]).listFiles(File::isDirectory))
			pack(dir, new File(out, dir.getName() + ".prc"));
	}

	static void pack(File dir, File prc) throws IOException
	{
		List<Resource> list = new ArrayList<>();
		for (File f : dir.listFiles())
		{
			String name = f.getName();
			byte[] bytes = Files.readAllBytes(f.toPath());
			if (name.equals("VERS_0.txt"))
			{
				String[] v = new String(bytes, StandardCharsets.US_ASCII).trim().split("\\.");
				int major = Integer.parseInt(v[0]), minor = Integer.parseInt(v[1]);
				list.add(new Resource("VERS", 0, new byte[] {(byte) (major >> 8), (byte) major, (byte) (minor >> 8), (byte) minor}));
			}
			else if (name.matches("....\\.txt"))
			{
				String[] blocks = new String(bytes, StandardCharsets.UTF_8).trim().split("\\n\\s*\\n");
				for (int i = 0; i < blocks.length; i++)
					list.add(new Resource(name.substring(0, 4), i, blocks[i].trim().getBytes(StandardCharsets.UTF_8)));
			}
			else if (name.matches("...._\\d+(\\..*)?"))
				list.add(new Resource(name.substring(0, 4), Integer.parseInt(name.substring(5).replaceAll("\\..*", "")), bytes));
		}
		list.sort((a, b) -> a.type.equals(b.type) ? a.index - b.index : a.type.compareTo(b.type));

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(buf);
		os.write(Arrays.copyOf(dir.getName().getBytes(StandardCharsets.US_ASCII), 76));
		os.writeShort(list.size());
		int offset = 78 + 10 * list.size();
		for (Resource r : list)
		{
			os.write(r.type.getBytes(StandardCharsets.US_ASCII));
			os.writeShort(r.index);
			os.writeInt(offset);
			offset += r.data.length;
		}
		for (Resource r : list)
			os.write(r.data);
		Files.write(prc.toPath(), buf.toByteArray());
	}
}
