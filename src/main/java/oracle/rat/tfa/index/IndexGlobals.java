/*
 * Writes JSON records into a Lucene index through one shared DataIndexer, which TFAMain creates
 * under DATA_DIR/index and its shutdown hook closes. Added documents become visible to readers
 * only after commit. I/O failures from the writer surface as CorruptIndexException.
 */
package oracle.rat.tfa.index;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.json.JSONObject;

public class IndexGlobals {
    public static DataIndexer dataIndexer = null;

    /** The data index: a Lucene index in which each JSON record is one document. */
    public static class DataIndexer {
        private final IndexWriter writer;

        public DataIndexer(Path dir) throws IOException {
            // The default config opens an existing index in place, or creates one if none exists.
            writer = new IndexWriter(FSDirectory.open(dir), new IndexWriterConfig());
        }

        /** Each field of the record becomes a stored field; those of a nested object are named parent.field. */
        public void indexRecord(String json) throws CorruptIndexException {
            Document doc = new Document();
            // A malformed string throws JSONException here, before the writer is touched.
            addFields(doc, "", new JSONObject(json));
            try {
                writer.addDocument(doc);
            } catch (IOException e) {
                throw asCorrupt(e);
            }
        }

        private void addFields(Document doc, String prefix, JSONObject object) {
            for (String key : object.keySet()) {
                Object value = object.get(key);
                // For {"host":"n1","cpu":{"load":2}} this yields the fields host=n1 and
                // cpu.load=2; arrays are not descended into and are stored as their JSON text.
                if (value instanceof JSONObject) {
                    addFields(doc, prefix + key + ".", (JSONObject) value);
                } else {
                    // StringField indexes the whole value as one untokenized term, so only an
                    // exact match finds it.
                    doc.add(new StringField(prefix + key, value.toString(), Store.YES));
                }
            }
        }

        public void commit() throws CorruptIndexException {
            try {
                writer.commit();
            } catch (IOException e) {
                throw asCorrupt(e);
            }
        }

        public void close() throws IOException {
            // Closing the writer commits pending documents by default but leaves its directory
            // open, which the next line closes.
            writer.close();
            writer.getDirectory().close();
        }

        private static CorruptIndexException asCorrupt(IOException e) {
            // An existing CorruptIndexException passes through unchanged; any other IOException is
            // wrapped with its message and cause.
            return e instanceof CorruptIndexException ? (CorruptIndexException) e
                    : new CorruptIndexException(e.getMessage(), "data index", e);
        }
    }
}
