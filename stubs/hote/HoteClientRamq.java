/*
 * Stand-in for the host application (the medical office's software) that embeds the client: it
 * does the host's part of a run and no more. The DBF extracts of a batch must carry the stamp of
 * the client's process (ClientRamq.getTimeStamp()), which only a host that runs the client in its
 * own JVM can know: this copies dp_ent<lot>.dbf, dp_qt<lot>.dbf and fich_ctrl.dbf found in the
 * work folder to their stamped names, then calls the client on this thread.
 *
 * java hote.HoteClientRamq <work folder> <client arguments>
 */
package hote;

import ca.ralvivio.ramq2.ClientRamq;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class HoteClientRamq {

	public static void main(String[] args) throws IOException {
		lance(args[0], Arrays.copyOfRange(args, 1, args.length));
	}

	public static void lance(String dossier, String[] args) throws IOException {
		if (!dossier.endsWith(File.separator))
			dossier += File.separator;
		int i = Arrays.asList(args).indexOf("-l");
		String lot = i >= 0 && i + 1 < args.length ? args[i + 1] : "";
		for (String nom : new String[] { "dp_ent" + lot, "dp_qt" + lot, "fich_ctrl" }) {
			File dbf = new File(dossier + nom + ".dbf");
			if (dbf.exists())
				Files.copy(dbf.toPath(), new File(dossier + nom + ClientRamq.getTimeStamp() + ".dbf").toPath(),
						StandardCopyOption.REPLACE_EXISTING);
		}
		ClientRamq.getInstance(args, false, dossier);
	}
}
