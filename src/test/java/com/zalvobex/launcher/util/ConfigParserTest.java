package com.zalvobex.launcher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvobex.launcher.custom.AppItem;
import com.zalvobex.launcher.util.ConfigParser.PageInfo;
import com.zalvobex.launcher.util.ConfigParser.PageItem;
import com.zalvobex.launcher.util.ConfigParser.ParsedConfig;
import com.zalvobex.launcher.util.ConfigParser.SeriesInfo;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {

    private final ConfigParser parser = ConfigParser.getInstance();

    /**
     * Each rule shows once: the second msg has no text, item 2 has no pkg, item 3 has no id, and
     * series 2 has no st and a mode 9 page with no items.
     */
    private static final String CATALOG = "<ckpl daturl=\"http://127.0.0.1/dat/\" resurl=\"http://127.0.0.1/res/\">"
            + "<edition name=\"e\" logo1=\"l1.png\" logo2=\"l2.png\" bg=\"bg.png\"></edition>"
            + "<message><msg text=\"Hello\" link=\"http://x\"></msg><msg link=\"ignored\"></msg></message>"
            + "<series id=\"1\" name=\"s1\" chs=\"S1\" eng=\"S1\" op=\"1\" st=\"1\">"
            + "<page id=\"1\" mode=\"2\">"
            + "<item id=\"1\" idx=\"1\" seat=\"1\" pkg=\"com.a\" chs=\"A\" eng=\"A\" vercode=\"3\" url=\"a.apk\">"
            + "<suppor id=\"1\" name=\"sup.apk\" pkg=\"com.sup\" vercode=\"1\" op=\"2\" plug=\"1\"></suppor></item>"
            + "<item id=\"2\" idx=\"2\" seat=\"2\" chs=\"no package\"></item>"
            + "<item idx=\"3\" seat=\"3\" pkg=\"com.noid\"></item>"
            + "</page></series>"
            + "<series id=\"2\" name=\"s2\" chs=\"S2\" eng=\"S2\" op=\"1\"><page id=\"1\" mode=\"9\"></page></series>"
            + "</ckpl>";

    @Test
    public void parsesSeriesPagesItemsAndSupportApps() {
        ParsedConfig config = parser.parseConfig(CATALOG);
        assertEquals("http://127.0.0.1/dat/", config.dataUrl);
        assertEquals("http://127.0.0.1/res/", config.resUrl);
        assertEquals("l1.png", config.edition.logo1);
        assertEquals("bg.png", config.edition.background);
        // Of the two msg elements only the one with text is counted.
        assertEquals(1, config.messages.size());
        assertEquals("http://x", config.messages.get(0).link);
        assertEquals(2, config.series.size());
        SeriesInfo series = config.series.get(0);
        assertEquals(1, series.status);
        PageInfo page = series.pages.get(0);
        assertEquals(1, page.seriesId);
        assertEquals("items without id or pkg are left out", 1, page.items.size());
        PageItem item = page.items.get(0);
        assertEquals("com.a", item.pkg);
        assertEquals(3, item.vercode);
        assertEquals(1, item.supports.size());
        assertEquals("com.sup", item.supports.get(0).pkg);
        // A support app carries the id of its item in pageId, here 1.
        assertEquals(item.id, item.supports.get(0).pageId);
    }

    @Test
    public void catalogWithoutAddressesGivesNothing() {
        // Without daturl the whole catalog gives null, even when resurl and a series are present.
        assertEquals(null, parser.parseConfig("<ckpl resurl=\"r\"><series id=\"1\"></series></ckpl>"));
    }

    @Test
    public void paginatesByEight() {
        // 17 items at eight per page give 8 + 8 + 1. Pages are numbered from 1, so the last has id
        // 3, and each carries the series id passed in (4).
        ArrayList<PageInfo> pages = parser.paginate(4, items(17));
        assertEquals(3, pages.size());
        assertEquals(8, pages.get(1).items.size());
        assertEquals(1, pages.get(2).items.size());
        assertEquals(3, pages.get(2).id);
        assertEquals(4, pages.get(2).seriesId);
    }

    @Test
    public void appendsAppsAcrossAPageBoundary() {
        SeriesInfo series = seriesWith(5);
        // 5 items plus 12 apps make 17: the first page fills to 8, then two new pages take 8 and
        // 1. true means pages were added.
        assertTrue(parser.appendApps(series, apps(12)));
        assertEquals(3, series.pages.size());
        assertEquals(8, series.pages.get(0).items.size());
        assertEquals(8, series.pages.get(1).items.size());
        assertEquals(1, series.pages.get(2).items.size());
        PageItem first = series.pages.get(0).items.get(5);
        assertTrue(first.isCustom);
        // Appended apps are marked custom and numbered on from the last item, so the sixth slot
        // gets id 6.
        assertEquals(6, first.id);
        assertEquals("com.app0", first.pkg);
        assertEquals("com.app11", series.pages.get(2).items.get(0).pkg);

        SeriesInfo roomy = seriesWith(2);
        // 2 plus 3 fits on one page, so no page is added and the call gives false.
        assertFalse(parser.appendApps(roomy, apps(3)));
        assertEquals(5, roomy.pages.get(0).items.size());
    }

    @Test
    public void addButtonOpensAndClosesAPage() {
        SeriesInfo full = seriesWith(8);
        // On a full page of 8 the add button opens a second page (true), and taking the button
        // away drops that page again (true).
        assertTrue(parser.addOrRemoveAddButton(full, true));
        assertEquals(2, full.pages.size());
        assertEquals("PKG_ADD_ITEM", full.pages.get(1).items.get(0).pkg);
        assertTrue(parser.addOrRemoveAddButton(full, false));
        assertEquals(1, full.pages.size());

        SeriesInfo partial = seriesWith(3);
        // On a page of 3 the button takes slot 4 of the same page, so neither call changes the
        // page count and both give false.
        assertFalse(parser.addOrRemoveAddButton(partial, true));
        assertEquals("PKG_ADD_ITEM", partial.pages.get(0).items.get(3).pkg);
        assertFalse(parser.addOrRemoveAddButton(partial, false));
        assertEquals(3, partial.pages.get(0).items.size());
    }

    @Test
    public void removesAnItemAndCompactsThePages() {
        SeriesInfo series = series(parser.paginate(1, items(12)));
        // 12 items paginate to 8 + 4. Removing one leaves 7 on the first page until compactPages
        // runs.
        assertTrue(parser.removeItem(series, series.pages.get(0).items.get(2)));
        assertEquals(7, series.pages.get(0).items.size());
        // Compaction pulls items forward, 11 items to 8 + 3, and renumbers them. Slot 8 of page 1
        // holds item 9 but gets id 8, and slot 3 of page 2 holds item 12 but gets seat 3.
        parser.compactPages(series);
        assertEquals(2, series.pages.size());
        assertEquals(8, series.pages.get(0).items.size());
        assertEquals(3, series.pages.get(1).items.size());
        assertEquals(8, series.pages.get(0).items.get(7).id);
        assertEquals(3, series.pages.get(1).items.get(2).seat);
    }

    @Test
    public void toJsonWritesOnlyCustomPages() throws Exception {
        SeriesInfo series = seriesWith(8);
        // A series with no custom items gives an empty string, not an empty document.
        assertEquals("", parser.toJson(series));
        parser.appendApps(series, apps(2));
        JSONObject json = new JSONObject(parser.toJson(series));
        // Only the new page holding the two apps is written. The full first page of plain items is
        // left out.
        assertEquals(1, json.getJSONArray("page").length());
        assertEquals("com.app1", json.getJSONArray("page").getJSONObject(0).getJSONArray("item").getJSONObject(1).getString("pkg"));
    }

    private SeriesInfo series(ArrayList<PageInfo> pages) {
        SeriesInfo series = parser.new SeriesInfo(1, 1, 0, "s", "S", "S");
        series.pages = pages;
        return series;
    }

    private SeriesInfo seriesWith(int count) {
        ArrayList<PageInfo> pages = new ArrayList<PageInfo>();
        PageInfo page = parser.new PageInfo(1, 9);
        page.items.addAll(items(count));
        pages.add(page);
        return series(pages);
    }

    private ArrayList<PageItem> items(int count) {
        ArrayList<PageItem> items = new ArrayList<PageItem>();
        for (int i = 1; i <= count; i++) {
            items.add(parser.new PageItem(i, "", "", "", "", "", "com.item" + i, 0, "", "", "", 0, i, i, 0, "", "", "", 0, 0, 0));
        }
        return items;
    }

    private ArrayList<AppItem> apps(int count) {
        ArrayList<AppItem> apps = new ArrayList<AppItem>();
        for (int i = 0; i < count; i++) {
            AppItem app = new AppItem();
            app.setName("App " + i);
            app.setPackageName("com.app" + i);
            apps.add(app);
        }
        return apps;
    }
}
