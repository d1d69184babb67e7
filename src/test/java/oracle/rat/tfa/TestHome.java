/*
 * Builds minimal home folders for tests and counts documents in their Lucene data index. create
 * points AHF_HOME and DATA_DIR at the folder, DIAG_DIR at its diag subfolder and CRS_HOME at the
 * absolute CRS path, and writes each config string as one line of internal/config.properties. It
 * also copies ssl.properties and client.jks from the project's home folder. count opens a new
 * reader on each call, so it sees only what the indexer has committed, and tests poll it when
 * indexing happens on another thread.
 */
package oracle.rat.tfa;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;

/** A home in a folder of the test's, laid out as the sample home, with its keystore and ssl.properties. */
public class TestHome {

    /**
     * The copies fail if their targets exist, so each folder can be set up only once; with no
     * config strings, config.properties is empty.
     */
    public static Path create(Path dir, Path crsHome, String... config) throws IOException {
        Files.createDirectories(dir.resolve("internal"));
        Files.writeString(dir.resolve("install.properties"), "AHF_HOME=" + dir + "\nDATA_DIR=" + dir
                + "\nDIAG_DIR=" + dir.resolve("diag") + "\nCRS_HOME=" + crsHome.toAbsolutePath() + "\n");
        Files.write(dir.resolve("internal/config.properties"), List.of(config));
        Files.copy(Paths.get("home/internal/ssl.properties"), dir.resolve("internal/ssl.properties"));
        Files.copy(Paths.get("home/client.jks"), dir.resolve("client.jks"));
        return dir;
    }

    /** The documents of the home's data index whose field holds the value. */
    public static int count(Path home, String field, String value) throws IOException {
        FSDirectory index = FSDirectory.open(home.resolve("index"));
        // A home whose index has not been created yet counts as zero matches instead of throwing.
        if (!DirectoryReader.indexExists(index)) {
            return 0;
        }
        try (DirectoryReader reader = DirectoryReader.open(index)) {
            // A TermQuery matches the exact stored term without analysis, so a whole sentence
            // matches only if the field was indexed as one term.
            return new IndexSearcher(reader).count(new TermQuery(new Term(field, value)));
        }
    }
}
