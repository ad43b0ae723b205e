/*
 * Checks, without any server, how a Category turns its products into the update document and how
 * XMLResponseHandler reads answers. Before each test, a category with five products of different
 * actions is written next to a URL id file, and each test loads it with Category.load. The
 * expected documents show the rules: a site is NEW unless its home page is among the known sites,
 * and each product becomes a URL node whose Action depends on its own Action and on whether its id
 * already has a URL id.
 */
package RalroLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the update request and of reading the service's responses.
 */
public class UploadRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    File categoryFile;

    /**
     * Builds one product element. Its fields feed the URL node as the tests expect: price, or
     * salePrice when on sale, becomes Cent; retailPrice becomes Duration, manufacturer Unit,
     * salesTax UnitCount, shippingCost Group.
     */
    static String product(String action, String id, String displayed, String onSale) {
        return "<Product><Action>" + action + "</Action><id>" + id + "</id><isProductDisplayed>" + displayed
                + "</isProductDisplayed><productName>P" + id + "</productName><extDescription>D" + id
                + "</extDescription><weight>http://shop.example/p" + id + ".html</weight><isProductOnSale>" + onSale
                + "</isProductOnSale><price>19.99</price><salePrice>9.50</salePrice><retailPrice>14</retailPrice>"
                + "<manufacturer>M</manufacturer><salesTax>19</salesTax><shippingCost>4</shippingCost></Product>";
    }

    @Before
    public void writeCategory() throws Exception {
        // Written as PPC_RalroLix_7.xml so it shares the number 7 with the
        // URL_RalroLix_7.properties file written beside it.
        categoryFile = folder.newFile("PPC_RalroLix_7.xml");
        Files.writeString(categoryFile.toPath(), "<Category><storeId>SE_RalroLix_1</storeId><categoryName>Tools</categoryName>"
                + product("Add", "1", "true", "false") + product("Update", "2", "false", "true")
                + product("Update", "3", "true", "false") + product("Delete", "4", "true", "false")
                + product("", "5", "true", "false") + "</Category>");
        // Products 2, 4 and 5 have known URL ids; 1 and 3 have none.
        Files.writeString(new File(folder.getRoot(), "URL_RalroLix_7.properties").toPath(), "2=12\n4=14\n5=15\n");
    }

    Category load() {
        final Category category = new Category();
        category.setNfxCodeBaseDir(System.getProperty("basedir", "."));
        // Load must succeed, or every later check would run on an empty category.
        assertTrue(category.load(categoryFile));
        return category;
    }

    @Test
    public void newSiteIsCreatedAndKnownSiteIsSet() throws Exception {
        final NOFDocument created = load().getUpdateXml();
        assertEquals("NEW", created.getParameterValue("Action"));
        assertEquals("NEW", created.getParameterValue("SiteID"));
        assertEquals("10", created.getParameterValue("Category"));
        assertEquals("02", created.getParameterValue("SubCategory"));
        assertEquals("Tools", created.getParameterValue("SiteContact"));
        assertEquals("Tools", created.getParameterValue("SiteInfo"));
        assertEquals("http://Tools", created.getParameterValue("SiteURL"));

        final Category known = load();
        final Properties sites = new Properties();
        sites.setProperty("http://Tools", "42");
        assertTrue(known.initStoreData(sites));
        final NOFDocument set = known.getUpdateXml();
        assertEquals("Set", set.getParameterValue("Action"));
        assertEquals("42", set.getParameterValue("SiteID"));
        // For a known site, the document carries its id and an empty SiteURL.
        assertEquals("", set.getParameterValue("SiteURL"));
    }

    @Test
    public void productsBecomeUrlsByTheirAction() throws Exception {
        final Category category = load();
        final NOFDocument doc = category.getUpdateXml();
        final String xml = doc.toString();
        // Five products give four URLs: the one with an empty Action is left out even though it
        // has a known id.
        assertEquals(4, doc.getNodesAsStructList("URL").size());
        // Product 1 traced: Add becomes NEW with URLID NEW, displayed gives YES, and price 19.99
        // becomes 1999 cents.
        assertTrue(xml, xml.contains("<URL><Action>NEW</Action><URLID>NEW</URLID><IsOnline>YES</IsOnline><Info>D1</Info><Name>P1</Name>"
                + "<OrgURL>http://shop.example/p1.html</OrgURL><URLPrice><Cent>1999</Cent><Duration>14</Duration>"
                + "<Unit>M</Unit><UnitCount>19</UnitCount><Group>4</Group></URLPrice></URL>"));
        // Product 2 is not displayed, so NO, and it is on sale, so its salePrice of 9.50 gives 950
        // cents.
        assertTrue(xml, xml.contains("<URL><Action>Set</Action><URLID>12</URLID><IsOnline>NO</IsOnline>"));
        assertTrue(xml, xml.contains("<URLPrice><Cent>950</Cent>"));
        // Product 3 is an Update with no known id, so it goes as Set with URLID NEW.
        assertTrue(xml, xml.contains("<URL><Action>Set</Action><URLID>NEW</URLID>"));
        // A Delete carries only its action and known id, with no other fields.
        assertTrue(xml, xml.contains("<URL><Action>Delete</Action><URLID>14</URLID></URL>"));
        assertFalse(category.isUpdateNotRequired());
        // The expected keys are the two products sent with URLID NEW, in file order.
        assertEquals(Arrays.asList(new String[] {"1", "3"}), category.getProductKeys());
    }

    @Test
    public void errorsAreCollectedPerResponse() throws Exception {
        final XMLResponseHandler handler = new XMLResponseHandler();
        assertTrue(handler.load("<Response><Error type=\"X\">a</Error><Error type=\"X\">b</Error>"
                + "<Error type=\"ErrorDupCatName\">c</Error></Response>"));
        handler.checkForError();
        // The two errors of type X are collected, while the ErrorDupCatName error is not.
        assertEquals(2, handler.getErrors().size());
        assertTrue(handler.getErrors().containsAll(Arrays.asList(new String[] {"a", "b"})));
        assertFalse(handler.hasSevereErrors());

        // reset clears the earlier errors, so the count below is 1, not 3.
        handler.reset();
        handler.load("<Response><Error type=\"LoginFailed\">d</Error></Response>");
        handler.checkForError();
        // A LoginFailed error counts as severe.
        assertTrue(handler.hasSevereErrors());
        assertEquals(1, handler.getErrors().size());
    }

    @Test
    public void responseValuesAreRead() throws Exception {
        final XMLResponseHandler handler = new XMLResponseHandler();
        handler.load("<Response><SiteList><Site><ID>1</ID><HomePage>http://A</HomePage></Site>"
                + "<Site><ID>2</ID><HomePage/></Site><Site><HomePage>http://B</HomePage></Site><Site><ID>3</ID></Site></SiteList>"
                + "<URLList><URL><URLID>7</URLID><CodedURL>http://c/7/p.html</CodedURL></URL><URL/></URLList></Response>");
        final Properties sites = handler.getCategoryDataProps();
        // Only site 1 has both an ID and a non-empty HomePage; the site with an empty HomePage,
        // the one with no ID and the one with no HomePage are skipped.
        assertEquals(1, sites.size());
        assertEquals("1", sites.getProperty("http://A"));
        // A URL node without a URLID is reported as "-1", keeping its position in the array.
        assertEquals(Arrays.asList(new String[] {"7", "-1"}), Arrays.asList(handler.getUrlIds()));
    }
}
