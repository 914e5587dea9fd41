package cc.sydetor.nakamas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import io.sigpipe.jbsdiff.Patch;

/**
 * Applique un patch bsdiff 4 (BSDIFF40) : du fichier de base et du patch sort le nouveau fichier.
 */
final class Difference {

    private Difference() { }

    /** Écrit dans sortie le fichier que le patch fait naître de base. */
    static void appliquer(File base, File patch, File sortie) throws Exception {
        try (OutputStream flux = new FileOutputStream(sortie)) {
            Patch.patch(Files.readAllBytes(base.toPath()), Files.readAllBytes(patch.toPath()), flux);
        }
    }
}
