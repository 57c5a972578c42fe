/*
 * Packs files into a zip archive and unpacks an archive into the ClientRamq base folder, reporting
 * each outcome as a boolean plus a shared static exception. The LogComm overloads call the plain
 * methods first, then turn that boolean and the stored exception message into an INFO or ERREUR
 * log entry. Extraction rejects entry names that normalize to an absolute path or climb above the
 * base folder, and it never overwrites an existing file.
 */
package ca.ralvivio.utilClientRamq;

import ca.ralvivio.ramq2.ClientRamq;
import ca.ralvivio.ramq2.logcomm.Log;
import ca.ralvivio.ramq2.logcomm.LogComm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public final class ZipUnzip {

    /**
     * Holds the error from the most recent failed zip or unZip; every false return in those
     * methods sets it first, and a success leaves the previous value in place.
     */
    private static Exception exception;

    public static boolean zip(String zipfile, String[] filesToZip) {
        ZipOutputStream zip = null;
        try {
            //détruire le fichier d'archive s'il existe
            Vfp.deleteFile(zipfile);
            zip = new ZipOutputStream(new FileOutputStream(zipfile));
            zip.setMethod(ZipOutputStream.DEFLATED);
            // Deflate levels run from 0 to 9, so 8 trades a little size for speed against the
            // maximum.
            zip.setLevel(8);
            // traiter les fichiers à zipper
            for (int argn = 0; argn < filesToZip.length; argn++) {
                File file = new File(filesToZip[argn]);
                byte[] bytes;
                try (FileInputStream in = new FileInputStream(file)) {
                    // Each file is read whole into one array sized from available(); the entry
                    // keeps only the bare file name, so two inputs sharing a name make
                    // putNextEntry throw and the method return false.
                    bytes = new byte[in.available()];
                    in.read(bytes);
                }
                ZipEntry entry = new ZipEntry(file.getName());
                entry.setTime(file.lastModified());
                zip.putNextEntry(entry);
                zip.write(bytes);
                zip.closeEntry();
            }
            // Closing before any deletion means originals are removed only after the archive is
            // fully written; a failure jumps to catch with the originals intact.
            zip.close();
            //effacer les fichiers originaux si l'utilisateur l'avait voulu.
            for (int argn = 0; argn < filesToZip.length; argn++) {
                // The clean flag decides whether the successfully archived inputs are deleted.
                if (ClientRamq.clean) {
                    Vfp.deleteFile(filesToZip[argn]);
                }
            }
            return true;
        } catch (Exception e) {
            exception = e;
            return false;
        } finally {
            IOUtils.closeQuietly(zip);
        }
    }

    public static boolean unZip(String zipFile) {
        // The error message prefixes the base path, although the existence test uses zipFile
        // exactly as given.
        if (!(new File(zipFile)).exists())//test d'existence du fichier à dézipper
        {
            exception = new Exception(Infodata_util.getString("ZipUnzip.file_to_unzip") + ClientRamq.CLIENTRAMQPATH + zipFile + Infodata_util.getString("ZipUnzip.absent"));
            return false;
        }
        try (ZipFile archive = new ZipFile(zipFile)) {
            byte[] buffer = new byte[16384];
            Enumeration e = archive.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                String filename = entry.getName();
                // Zip entry names always use '/', so they are converted to the local separator
                // before the path check and the concatenation below.
                filename = filename.replace('/', File.separatorChar);
                // For example "a/../b" passes as "b", while "a/../../b" normalizes to "../b" and
                // is refused.
                if (!isRelativeInside(filename)) {
                    exception = new Exception(Infodata_util.getString("ZipUnzip.le_fichier") + ClientRamq.CLIENTRAMQPATH + filename);
                    return false;
                }
                File destFile = new File(ClientRamq.CLIENTRAMQPATH + filename);
                // The method stops at the first existing file; entries extracted before it stay on
                // disk.
                if (destFile.exists()) {
                    exception = new Exception(Infodata_util.getString("ZipUnzip.le_fichier") + ClientRamq.CLIENTRAMQPATH + filename + Infodata_util.getString("ZipUnzip.file_exists_move_it"));
                    return false;
                }
                String parent = destFile.getParent();
                if (parent != null) {
                    // le parent contient déjà CLIENTRAMQPATH
                    File parentFile = new File(parent);
                    if (!parentFile.exists()) {
                        // The mkdirs result is not checked; if it fails, opening the output stream
                        // throws and the catch records that exception.
                        parentFile.mkdirs();
                    }
                }
                try (InputStream in = archive.getInputStream(entry);
                        OutputStream out = new FileOutputStream(ClientRamq.CLIENTRAMQPATH + filename)) {
                    int count;
                    // Copies in 16 KiB chunks, reusing one buffer for every entry.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            exception = e;
            return false;
        }
    }

    private static boolean isRelativeInside(String name) {
        Path p = Paths.get(name).normalize();
        // startsWith compares whole name elements, so "..x" is allowed while ".." or "../x" is
        // not.
        return !p.isAbsolute() && p.getRoot() == null && !p.startsWith("..");
    }

    public static boolean zip(String zipfile, String[] filesToZip, LogComm logComm) {
        // The stored exception is read right after this call, so it reflects this zip attempt
        // whenever result is false.
        boolean result = ZipUnzip.zip(zipfile, filesToZip);
        if (result) {
            Log log = logComm.addLog();
            log.setAction("INFO");
            log.setContexte(ClientRamq.contextStr);
            log.setMessage(Infodata_util.getString("ZipUnzip.zip_reussi"));
        } else {
            Log log = logComm.addLog();
            log.setAction("ERREUR");
            log.setContexte(ClientRamq.contextStr);
            log.setMessage(Infodata_util.getString("ZipUnzip.zip_echec") + ClientRamq.lineSep + (exception == null ? Infodata_util.getString("ZipUnzip.pas_msg_erreur") : exception.getMessage()));
        }
        return result;
    }

    public static boolean unZip(String filename, LogComm logComm) {
        boolean result = unZip(filename);
        if (result) {
            Log log = logComm.addLog();
            log.setAction("INFO");
            // Unzip entries add the supplementary context to the base context, unlike zip entries.
            log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
            log.setMessage(Infodata_util.getString("ZipUnzip.unzip_succes"));
        } else {
            Log log = logComm.addLog();
            log.setAction("ERREUR");
            log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
            log.setMessage(Infodata_util.getString("ZipUnzip.unzip_echec") + ClientRamq.lineSep + (exception == null ? Infodata_util.getString("ZipUnzip.pas_msg_erreur") : exception.getMessage()));
        }
        return result;
    }

    public static boolean ZipIt(String zipfile, String[] filesToZip) {
        try {
            // Reads each listed file and feeds its bytes to a raw deflater (nowrap, so no zlib
            // header) at level 9; errors are printed and returned as false without being stored in
            // the exception field.
            Deflater compressor = new Deflater(Deflater.BEST_COMPRESSION, true);
            // traiter les fichiers à zipper
            for (int argn = 0; argn < filesToZip.length; argn++) {
                File file = new File(filesToZip[argn]);
                byte[] bytes;
                try (FileInputStream in = new FileInputStream(file)) {
                    bytes = new byte[in.available()];
                    in.read(bytes);
                }
                compressor.setInput(bytes);
                compressor.finish();
                ZipEntry entry = new ZipEntry(file.getName());
                entry.setTime(file.lastModified());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
