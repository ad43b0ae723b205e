/*
 * Runs the plugin end to end against the service started in this JVM. Each test writes store and
 * category files into a fresh profile folder, runs the component's enable and post-publish steps
 * with System.out captured, then checks the files left behind and the printed text. The service
 * starts once for the class on a free port and prints its request log lines to System.out too, so
 * they land in the same captured text. Its accounts, sites and URL ids live across all tests, so
 * ids keep counting up from one test to the next. Sample files are read from the base directory
 * and adapted by plain string replacement.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.netobjects.nfc.api.DAssetManager;
import com.netobjects.nfc.api.DPublishView;
import com.netobjects.nfc.api.PublishGen;
import com.sun.net.httpserver.HttpServer;

import RalroLix.Category;
import RalroLix.ConnectionMgr;
import RalroLix.NOFDocument;
import RalroLix.RalroLix_2;
import RalroLix.Store;

/**
 * Publishing, as the host and the developer run it, against the service started in-process.
 */
public class PublishTest {

    /**
     * Falls back to the working directory when no basedir property is set.
     */
    static final String BASE_DIR = System.getProperty("basedir", ".");

    /**
     * Shared by every test and stopped once in stopService.
     */
    static HttpServer server;

    static String adminUrl;

    /**
     * JUnit gives each test a new empty folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    File dataDir;

    @BeforeClass
    public static void startService() throws Exception {
        // Port 0 lets the service pick a free port. The single account's password is the same one
        // setUpProfile writes into the store file.
        server = RalroLixServer.start(0, new String[] {"alice:secret"});
        // Ends with "/", so it can stand in for the sample's service URL, and the coded URLs the
        // tests expect are built by appending "go/" to it.
        adminUrl = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopService() {
        server.stop(0);
    }

    @Before
    public void setUpProfile() throws Exception {
        // The tests read the files the component writes, and expect it to consume the category
        // files, in this folder.
        dataDir = folder.newFolder("ProductDataFiles");
        // These properties are JVM-wide and are set again before each test, because each test gets
        // a different temporary root.
        System.setProperty("nfx.profilespath", folder.getRoot().getPath());
        System.setProperty("nfx.exelocation", folder.getRoot().getPath());
        System.setProperty("nfx.locale", "enUS");
        System.setProperty("nfx.codebase", BASE_DIR);
        // Every test starts with store SE_RalroLix_1, whose password matches the service account
        // and whose URL points to the in-process service.
        writeStore(dataDir, "SE_RalroLix_1", "secret", adminUrl);
    }

    static String sample(String name) throws Exception {
        return Files.readString(new File(BASE_DIR, "stubs/sample/ProductDataFiles/" + name).toPath());
    }

    static void writeStore(File dir, String id, String password, String url) throws Exception {
        // Every occurrence of the sample password and of the sample service URL is replaced, not
        // just the first.
        Files.writeString(new File(dir, id + ".xml").toPath(),
                sample("SE_RalroLix_1.xml").replace("secret", password).replace("http://localhost:8080/", url));
    }

    /** Writes the sample category under another name and store; the replacements alter its products. */
    static File writeCategory(File dir, int n, String name, String storeId, String[] replacements) throws Exception {
        // The name and store id are replaced only where they are the whole text of an element,
        // because the match includes the surrounding ">" and "<".
        String xml = sample("PPC_RalroLix_1.xml").replace(">Garden<", ">" + name + "<").replace(">SE_RalroLix_1<", ">" + storeId + "<");
        // The replacements come in pairs: the even entry is a regex and the odd one its
        // replacement. Each replaces only its first match, in order, so repeating a pattern hits
        // successive occurrences: two "<Action>Add" pairs change the first Add product and then
        // the next one.
        for (int i = 0; i < replacements.length; i += 2)
            xml = xml.replaceFirst(replacements[i], replacements[i + 1]);
        // The number n picks the file name, so writing the same n again overwrites that category
        // file.
        final File file = new File(dir, "PPC_RalroLix_" + n + ".xml");
        Files.writeString(file.toPath(), xml);
        return file;
    }

    static Properties read(File file) throws Exception {
        final Properties properties = new Properties();
        final FileInputStream is = new FileInputStream(file);
        properties.load(is);
        is.close();
        return properties;
    }

    /** Runs what prints inside, returns what it printed. */
    static String printed(Runnable run) {
        final PrintStream out = System.out;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush makes sure every println reaches the buffer before it is read below.
        System.setOut(new PrintStream(bytes, true));
        try {
            run.run();
        } finally {
            // Restored in finally, so a failing run does not leave System.out redirected for later
            // tests.
            System.setOut(out);
        }
        return bytes.toString();
    }

    static String publish() {
        // A new component each time, run through enable and then post-publish, so no state
        // survives inside it between publishes.
        return printed(new Runnable() {
            public void run() {
                final RalroLix_2 component = new RalroLix_2();
                component.onEnable(new DPublishView(), new DAssetManager());
                component.onPostPublish(new Vector(), new PublishGen());
            }
        });
    }

    @org.junit.Test
    public void newCategoryIsUploaded() throws Exception {
        final File categoryFile = writeCategory(dataDir, 1, "Tom's Garden", "SE_RalroLix_1", new String[0]);
        final String out = publish();
        // A category file that is processed without problems is removed by the publish.
        assertFalse(categoryFile.exists());
        final Properties urlIds = read(new File(dataDir, "URL_RalroLix_1.properties"));
        final Properties codedUrls = read(new File(dataDir, "DDF_RalroLix_1.properties"));
        // Both products of the sample category get URL ids. The coded URL is the service URL,
        // "go/", the id and the last path segment of the product's page: with id 5, rake.html
        // becomes adminUrl + "go/5/rake.html".
        assertEquals(2, urlIds.size());
        assertEquals(adminUrl + "go/" + urlIds.getProperty("101") + "/rake.html", codedUrls.getProperty("101"));
        assertEquals(adminUrl + "go/" + urlIds.getProperty("102") + "/spade.html", codedUrls.getProperty("102"));
        // The apostrophe in the category name appears escaped with a backslash inside the printed
        // script call.
        assertTrue(out, out.contains("runUpdateStatusOnly('Tom\\'s Garden'"));
        assertFalse(new File(folder.getRoot(), "ralrolix_publish_errors.properties").exists());
    }

    @org.junit.Test
    public void changesToKnownCategoryAreSet() throws Exception {
        writeCategory(dataDir, 2, "Patio", "SE_RalroLix_1", new String[0]);
        // The first publish creates the site and the two URLs whose ids the later checks compare
        // against.
        publish();
        final Properties first = read(new File(dataDir, "URL_RalroLix_2.properties"));
        writeCategory(dataDir, 2, "Patio", "SE_RalroLix_1",
                new String[] {"<Action>Add", "<Action>Update", "rake.html", "rake2.html", "<Action>Add", "<Action>Delete", "<Action/>", "<Action>Update</Action>"});
        final String out = publish();
        // The service's log line expects product 101 as Set with its known id, product 102 as
        // Delete with its id, and product 103 as Set under URLID NEW, since it had no id yet.
        assertTrue(out, out.contains("URLSet Set URL " + first.getProperty("101") + " Set URL " + first.getProperty("102") + " Delete URL NEW Set ->"));
        final Properties urlIds = read(new File(dataDir, "URL_RalroLix_2.properties"));
        final Properties codedUrls = read(new File(dataDir, "DDF_RalroLix_2.properties"));
        assertEquals(first.getProperty("101"), urlIds.getProperty("101"));
        assertEquals(adminUrl + "go/" + first.getProperty("101") + "/rake2.html", codedUrls.getProperty("101"));
        assertEquals(adminUrl + "go/" + urlIds.getProperty("103") + "/hose.html", codedUrls.getProperty("103"));

        // The coded-URL file is overwritten to hold only 101=-1, and 101 must still go out as Set
        // with the id kept in the URL_ file.
        Files.writeString(new File(dataDir, "DDF_RalroLix_2.properties").toPath(), "101=-1\n");
        writeCategory(dataDir, 2, "Patio", "SE_RalroLix_1", new String[] {"<Action>Add", "<Action>Update"});
        final String noPage = publish();
        assertTrue(noPage, noPage.contains("URLSet Set URL " + first.getProperty("101") + " Set"));

        // Both Add actions become empty, so nothing changed: no URLSet request may be sent, yet
        // the file is removed and the status call is still printed.
        final File unchanged = writeCategory(dataDir, 2, "Patio", "SE_RalroLix_1", new String[] {"<Action>Add</Action>", "<Action/>", "<Action>Add</Action>", "<Action/>"});
        final String quiet = publish();
        assertFalse(unchanged.exists());
        assertFalse(quiet, quiet.contains("URLSet"));
        assertTrue(quiet, quiet.contains("runUpdateStatusOnly('Patio'"));
        assertFalse(new File(folder.getRoot(), "ralrolix_publish_errors.properties").exists());
    }

    @org.junit.Test
    public void problemsAreLoggedUnderTheirHeadings() throws Exception {
        // A port is bound and released again, so connecting to it is refused.
        final ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Four faulty categories follow: Lawn uses a store with the wrong password, Pond names a
        // store with no data file, PPC_RalroLix_4 is unclosed XML, and Shed points at the refused
        // port.
        writeStore(dataDir, "SE_RalroLix_2", "wrong", adminUrl);
        writeStore(dataDir, "SE_RalroLix_3", "secret", "http://localhost:" + closed.getLocalPort() + "/");
        writeCategory(dataDir, 2, "Lawn", "SE_RalroLix_2", new String[0]);
        writeCategory(dataDir, 3, "Pond", "SE_RalroLix_9", new String[0]);
        Files.writeString(new File(dataDir, "PPC_RalroLix_4.xml").toPath(), "<Category>");
        writeCategory(dataDir, 5, "Shed", "SE_RalroLix_3", new String[0]);
        final String out = publish();

        // Every category file is removed, including those that failed.
        assertFalse(Arrays.toString(dataDir.list()).contains("PPC_"));
        final String log = Files.readString(new File(folder.getRoot(), "ralrolix_publish_errors.properties").toPath());
        // The log holds numbered key=message lines: key 0 is the heading, and each category's
        // heading is followed by its messages. (?s) lets ".*" run across lines.
        assertTrue(log, log.startsWith("0=During database synchronization errors occured:\n"));
        assertTrue(log, log.matches("(?s).*=Category Lawn:\n\\d+=Wrong user name or password\\.\n.*"));
        assertTrue(log, log.matches("(?s).*=Category Shed:\n\\d+=Connection refused\n.*"));
        assertTrue(log, log.contains("=The datafile of store SE_RalroLix_9 is missing."));
        assertTrue(log, log.contains("=Corrupted category file PPC_RalroLix_4.xml was removed.\n"));
        assertTrue(out, out.contains("publishErrorDlg.html run('ralrolix_publish_errors');"));
        // The resource text keeps a {0} placeholder, which the log line above shows filled with
        // the file name.
        assertEquals("Corrupted category file {0} was removed.", RalroLix_2.getResource().getString("Error.CategoryNotLoaded"));
    }

    @org.junit.Test
    public void testProgramUploadsAndReports() throws Exception {
        // onTest's Windows path is one folder name in the working directory here
        final File testDir = new File("C:\\devuser\\Work\\cpp\\Fusion\\7.50.0000.3008\\Build\\NetObjects System\\Profiles\\Administrator\\ProductDataFiles");
        // Stale output of an earlier run is removed first, so the contains checks below see only
        // this run's log.
        final File logFile = new File(testDir.getPath() + "\\logfile.txt");
        logFile.delete();
        // mkdir is enough, because on the test machine the whole path is one folder name in the
        // working directory.
        testDir.mkdir();
        final File[] earlier = testDir.listFiles();
        for (int i = 0; i < earlier.length; i++)
            earlier[i].delete();
        // Three runs follow: a clean upload with two URLs, a refused login reported both on screen
        // and in logfile.txt, then a corrupted category only.
        writeStore(testDir, "SE_RalroLix_1", "secret", adminUrl);
        final File categoryFile = writeCategory(testDir, 1, "Workshop", "SE_RalroLix_1", new String[0]);
        final Runnable test = new Runnable() {
            public void run() {
                Test.main(new String[0]);
            }
        };
        printed(test);
        assertEquals(2, read(new File(testDir, "URL_RalroLix_1.properties")).size());

        writeStore(testDir, "SE_RalroLix_1", "wrong", adminUrl);
        final String refused = printed(test);
        assertTrue(refused, refused.contains("During database synchronization errors occured:"));
        assertTrue(Files.readString(logFile.toPath()).contains("Wrong user name or password."));

        // The good category is deleted, so the third run sees only the unparseable file.
        categoryFile.delete();
        Files.writeString(new File(testDir, "PPC_RalroLix_2.xml").toPath(), "<Category>");
        final String out = printed(test);
        assertTrue(out, out.contains("Failed to load category form file: PPC_RalroLix_2.xml"));
    }

    @org.junit.Test
    public void imagesGoWithTheDocument() throws Exception {
        final File categoryFile = writeCategory(dataDir, 6, "Pictures", "SE_RalroLix_1", new String[0]);
        final File image = folder.newFile("logo.png");
        // The content is four bytes, which the service's log line below must report as "4 bytes".
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        final Store store = new Store();
        assertTrue(store.load(new File(dataDir, "SE_RalroLix_1.xml").getPath()));
        final ConnectionMgr conn = new ConnectionMgr();
        final Category category = new Category();
        category.setNfxCodeBaseDir(BASE_DIR);
        category.load(categoryFile);
        conn.init(category, store);
        // The key is the image path and the value the Content-ID it is sent under.
        category.getImagesToUpload().put(image.getPath(), "logo");
        final NOFDocument doc = category.getUpdateXml();

        final MimeMultipart message = conn.getMultipartMessage(doc, category);
        // The request document comes first under Content-ID "xmlString", followed by the image
        // under the name given above.
        assertEquals("xmlString", message.getBodyPart(0).getHeader("Content-ID")[0]);
        assertEquals("logo", message.getBodyPart(1).getHeader("Content-ID")[0]);
        assertEquals("image/png", message.getBodyPart(1).getContentType());

        final String out = printed(new Runnable() {
            public void run() {
                try {
                    conn.execMultiPartRPC(doc, store, category);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // The image line is printed by the service's multipart reader, so it proves the image part
        // reached the server with its type and size.
        assertTrue(out, out.contains("image logo image/png 4 bytes"));
        final Category again = new Category();
        again.setNfxCodeBaseDir(BASE_DIR);
        again.load(categoryFile);
        // A fresh load of the same category file must still initialise against the store after the
        // upload.
        assertTrue(conn.init(again, store));
    }
}
