/*
 * Turns a launcher layout document into nested model objects and edits that layout in memory.
 * parseConfig reads the root element with Jsoup and hands each series element to parseSeries,
 * which calls parsePage, which in turn calls parseItem and parseApp. Each level drops elements
 * that lack required attributes and records the parent id on each child it keeps. The public
 * helpers then change a SeriesInfo in place: they split items into pages of eight, append user
 * apps marked isCustom, add or drop a trailing placeholder item, compact and renumber pages, and
 * write the custom items back out through toJson.
 */
package com.zalvobex.launcher.util;

import android.text.TextUtils;

import com.zalvobex.launcher.custom.AppItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class ConfigParser {

	/**
	 * Created eagerly. The parser keeps no state of its own, so every caller shares this one
	 * instance and passes in the data it works on.
	 */
	private static ConfigParser instance = new ConfigParser();

	private ConfigParser() {
		
	}
	
	public static ConfigParser getInstance() {
		return instance;
	}

	/**
	 * Root of a parse result. When parseConfig builds it, dataUrl and resUrl are non-empty, and
	 * userInfo is "" if the root has no userinfo attribute.
	 */
	public class ParsedConfig {
		public String dataUrl;
		public String resUrl;
		public String userInfo;
		public ArrayList<MessageInfo> messages;
		/**
		 * Stays null when the root has no edition element.
		 */
		public EditionInfo edition;
		public ArrayList<SeriesInfo> series;

		public ParsedConfig(String dataUrl, String resUrl, String userInfo) {
			this.dataUrl = dataUrl;
			this.resUrl = resUrl;
			this.userInfo = userInfo;
			messages = new ArrayList<ConfigParser.MessageInfo>();
			series = new ArrayList<ConfigParser.SeriesInfo>();
		}
	}

	public class MessageInfo {
		public String text;
		public String link;

		public MessageInfo(String text, String link) {
			this.text = text;
			this.link = link;
		}
	}

	/**
	 * Keeps the logo1, logo2 and bg attribute values of the first edition element.
	 */
	public class EditionInfo {

		public String logo1;
		public String logo2;
		public String background;

		public EditionInfo(String name, String chs, String eng, String descChs,
				String descEng, String link, String logo1, String logo2,
				String apkIcon, String background, String picVer) {

			this.logo1 = logo1;
			this.logo2 = logo2;
			this.background = background;
		}
	}

	public class SeriesInfo {
		public int id;
		public int op;
		/**
		 * Read from the series attribute st, and 0 when that attribute is absent; toJson writes it
		 * back under the same key.
		 */
		public int status;

		public String name;
		public String chs;
		public String eng;

		public ArrayList<PageInfo> pages;

		public SeriesInfo(int id, int op, int status, String name, String chs,
				String eng) {
			this.id = id;
			this.op = op;
			this.status = status;

			this.name = name;
			this.chs = chs;
			this.eng = eng;

			pages = new ArrayList<ConfigParser.PageInfo>();
		}
	}

	public class PageInfo {
		public int id;
		public int mode;

		/**
		 * Set to the owning series id, as a boxed Integer, by parseSeries and by each helper that
		 * creates a page.
		 */
		public Object seriesId;

		public ArrayList<PageItem> items;

		public PageInfo(int id, int mode) {
			this.id = id;
			this.mode = mode;

			items = new ArrayList<ConfigParser.PageItem>();
		}
	}

	public class AppInfo {
		public int id;

		public String name;
		public String chs;
		public String eng;

		public String descChs;
		public String descEng;

		public String pkg;
		public int vercode;
		public String verName;
		public String url;
		public String size;
		public String dispIcon;
		public String apkIcon;

		public int op;

		/**
		 * For page items this is the boxed Integer id of the owning page; for a support entry,
		 * parseItem stores the owning item's id here instead.
		 */
		public Object pageId;

		public AppInfo(int id, String name, String chs, String eng, String descChs,
				String descEng, String pkg, int vercode, String verName,
				String url, String size, String dispIcon, String apkIcon,
				int op, int plug) {

			this.id = id;

			this.name = name;
			this.chs = chs;
			this.eng = eng;

			this.descChs = descChs;
			this.descEng = descEng;

			this.pkg = pkg;
			this.vercode = vercode;
			this.verName = verName;
			this.url = url;
			this.size = size;
			this.dispIcon = dispIcon;
			this.apkIcon = apkIcon;

			this.op = op;
		}
	}

	public class PageItem extends AppInfo {
		public int idx;
		public int type;
		public int seat;
		public String activity;
		public int login;
		
		/**
		 * Marks items the user added through fillPage; toJson writes and removeAppendedPages takes
		 * out these items only, also where they share a page with the catalog's.
		 */
		public boolean isCustom;

		/**
		 * Filled from the item's suppor descendant elements. Entries that fail parseApp's
		 * required-attribute check are left out.
		 */
		public ArrayList<AppInfo> supports;

		public PageItem(int id, String name, String chs, String eng,
				String descChs, String descEng, String pkg, int vercode,
				String verName, String url, String size, int op, int idx,
				int seat, int type, String activity, String dispIcon,
				String apkIcon, int picVer, int plug, int login) {
			super(id, name, chs, eng, descChs, descEng, pkg, vercode, verName,
					url, size, dispIcon, apkIcon, op, plug);

			this.idx = idx;
			this.seat = seat;
			this.type = type;
			this.activity = activity;
			this.login = login;
			
			this.isCustom = false;

			supports = new ArrayList<ConfigParser.AppInfo>();
		}
	}

	/**
	 * Returns null unless id and pkg are both non-empty. If absent, type, vercode, picver and
	 * login default to 0, op to 2 and plug to 1. idx and seat have no numeric default, so an item
	 * with id and pkg must carry both as integers. Otherwise Integer.valueOf throws
	 * NumberFormatException, and no caller in this class catches it.
	 */
	private PageItem parseItem(Element eItem) {
		String id = "";
		String idx = "";
		String seat = "";
		String type = "0";

		String name = "";
		String chs = "";
		String eng = "";

		String descchs = "";
		String desceng = "";

		String pkg = "";
		String vercode = "0";
		String vername = "";

		String url = "";
		String size = "";

		String op = "2";

		String activity = "";

		String dispicon = "";
		String apkicon = "";

		String picver = "0";

		String plug = "1";

		String login = "0";

		if (eItem.hasAttr("id")) {
			id = eItem.attr("id");
		}

		if (eItem.hasAttr("idx")) {
			idx = eItem.attr("idx");
		}

		if (eItem.hasAttr("seat")) {
			seat = eItem.attr("seat");
		}

		if (eItem.hasAttr("type")) {
			type = eItem.attr("type");
		}

		if (eItem.hasAttr("name")) {
			name = eItem.attr("name");
		}

		if (eItem.hasAttr("chs")) {
			chs = eItem.attr("chs");
		}

		if (eItem.hasAttr("eng")) {
			eng = eItem.attr("eng");
		}

		if (eItem.hasAttr("descchs")) {
			descchs = eItem.attr("descchs");
		}

		if (eItem.hasAttr("desceng")) {
			desceng = eItem.attr("desceng");
		}

		if (eItem.hasAttr("pkg")) {
			pkg = eItem.attr("pkg");
		}

		if (eItem.hasAttr("vercode")) {
			vercode = eItem.attr("vercode");
		}

		if (eItem.hasAttr("vername")) {
			vername = eItem.attr("vername");
		}

		if (eItem.hasAttr("url")) {
			url = eItem.attr("url");
		}

		if (eItem.hasAttr("size")) {
			size = eItem.attr("size");
		}

		if (eItem.hasAttr("op")) {
			op = eItem.attr("op");
		}

		if (eItem.hasAttr("activity")) {
			activity = eItem.attr("activity");
		}

		if (eItem.hasAttr("dispicon")) {
			dispicon = eItem.attr("dispicon");
		}

		if (eItem.hasAttr("apkicon")) {
			apkicon = eItem.attr("apkicon");
		}

		if (eItem.hasAttr("picver")) {
			picver = eItem.attr("picver");
		}

		if (eItem.hasAttr("plug")) {
			plug = eItem.attr("plug");
		}

		if (eItem.hasAttr("login")) {
			login = eItem.attr("login");
		}

		PageItem itItem = null;

		if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(pkg)) {
			itItem = new PageItem(Integer.valueOf(id), name, chs, eng, descchs,
					desceng, pkg, Integer.valueOf(vercode), vername, url, size,
					Integer.valueOf(op), Integer.valueOf(idx),
					Integer.valueOf(seat), Integer.valueOf(type), activity,
					dispicon, apkicon, Integer.valueOf(picver),
					Integer.valueOf(plug),Integer.valueOf(login));

			// getElementsByTag searches all descendants, so suppor elements at any depth under
			// this item are collected. Each one is tagged with this item's id as its pageId.
			Elements eSupports = eItem.getElementsByTag("suppor");
			if (eSupports != null) {
				for (Element eSupport : eSupports) {
					AppInfo ps = parseApp(eSupport);
					if (ps != null) {
						ps.pageId = itItem.id;
						itItem.supports.add(ps);
					}
				}
			}
		}

		return itItem;
	}

	/**
	 * Returns null unless id and mode are both present. Otherwise each item descendant that
	 * parseItem accepts is added in document order, with pageId set to this page's id.
	 */
	private PageInfo parsePage(Element ePage) {
		String id = "";
		String mode = "";

		if (ePage.hasAttr("id")) {
			id = ePage.attr("id");
		}

		if (ePage.hasAttr("mode")) {
			mode = ePage.attr("mode");
		}

		PageInfo pgInfo = null;

		if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(mode)) {
			pgInfo = new PageInfo(Integer.valueOf(id), Integer.valueOf(mode));

			Elements itEles = ePage.getElementsByTag("item");

			if (itEles != null) {
				for (Element itEle : itEles) {
					PageItem itItem = parseItem(itEle);
					if (itItem != null) {
						itItem.pageId = pgInfo.id;
						pgInfo.items.add(itItem);
					}
				}
			}
		}

		return pgInfo;
	}

	/**
	 * Requires id, name, chs, eng and op to be non-empty; if any is missing it returns null and
	 * the pages are never read. st defaults to 0.
	 */
	private SeriesInfo parseSeries(Element eSeries) {
		String id = "";
		String name = "";
		String chs = "";
		String eng = "";
		String op = "";
		String st = "0";

		if (eSeries.hasAttr("id")) {
			id = eSeries.attr("id");
		}

		if (eSeries.hasAttr("name")) {
			name = eSeries.attr("name");
		}

		if (eSeries.hasAttr("chs")) {
			chs = eSeries.attr("chs");
		}

		if (eSeries.hasAttr("eng")) {
			eng = eSeries.attr("eng");
		}

		if (eSeries.hasAttr("op")) {
			op = eSeries.attr("op");
		}

		if (eSeries.hasAttr("st")) {
			st = eSeries.attr("st");
		}

		SeriesInfo series = null;

		if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)
				&& !TextUtils.isEmpty(chs) && !TextUtils.isEmpty(eng)
				&& !TextUtils.isEmpty(op)) {
			series = new SeriesInfo(Integer.valueOf(id), Integer.valueOf(op),
					Integer.valueOf(st), name, chs, eng);

			Elements pgEles = eSeries.getElementsByTag("page");

			if (pgEles != null) {
				for (Element pgEle : pgEles) {
					PageInfo pg = parsePage(pgEle);
					if (pg != null) {
						pg.seriesId = series.id;
						series.pages.add(pg);
					}
				}
			}
		}

		return series;
	}

	/**
	 * Unlike parseItem, no attribute has a default here. id, name, pkg, vercode, op and plug must
	 * all be non-empty or null is returned, and each numeric one must parse as an int or
	 * NumberFormatException propagates.
	 */
	private AppInfo parseApp(Element eApp) {
		String id = "";
		String name = "";
		String chs = "";
		String eng = "";

		String descChs = "";
		String descEng = "";

		String pkg = "";
		String vercode = "";
		String verName = "";
		String url = "";
		String size = "";

		String dispicon = "";
		String apkicon = "";

		String op = "";
		String plug = "";

		if (eApp.hasAttr("id")) {
			id = eApp.attr("id");
		}

		if (eApp.hasAttr("name")) {
			name = eApp.attr("name");
		}

		if (eApp.hasAttr("chs")) {
			chs = eApp.attr("chs");
		}

		if (eApp.hasAttr("eng")) {
			eng = eApp.attr("eng");
		}

		if (eApp.hasAttr("descchs")) {
			descChs = eApp.attr("descchs");
		}

		if (eApp.hasAttr("desceng")) {
			descEng = eApp.attr("desceng");
		}

		if (eApp.hasAttr("pkg")) {
			pkg = eApp.attr("pkg");
		}

		if (eApp.hasAttr("vercode")) {
			vercode = eApp.attr("vercode");
		}

		if (eApp.hasAttr("vername")) {
			verName = eApp.attr("vername");
		}

		if (eApp.hasAttr("url")) {
			url = eApp.attr("url");
		}

		if (eApp.hasAttr("size")) {
			size = eApp.attr("size");
		}

		if (eApp.hasAttr("dispicon")) {
			dispicon = eApp.attr("dispicon");
		}

		if (eApp.hasAttr("apkicon")) {
			apkicon = eApp.attr("apkicon");
		}

		if (eApp.hasAttr("op")) {
			op = eApp.attr("op");
		}

		if (eApp.hasAttr("plug")) {
			plug = eApp.attr("plug");
		}

		AppInfo app = null;

		if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)
				&& !TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(vercode)
				&& !TextUtils.isEmpty(op) && !TextUtils.isEmpty(plug)) {
			app = new AppInfo(Integer.valueOf(id).intValue(), name, chs, eng,
					descChs, descEng, pkg, Integer.valueOf(vercode)
							.intValue(), verName, url, size, dispicon,
					apkicon, Integer.valueOf(op).intValue(),
					Integer.valueOf(plug).intValue());
		}

		return app;
	}

	/**
	 * Returns null when no root element is found or when daturl or resurl is empty. Otherwise the
	 * result always carries its message and series lists, which may be empty.
	 */
	public ParsedConfig parseConfig(String oriXml) {
		ParsedConfig parsedConfig = null;
		Element doc = Jsoup.parse(oriXml, "");

		if (doc != null) {
			Elements root = doc.getElementsByTag("ckpl");
			Element eRoot = root.first();
			// Falls back to a cklp root when no ckpl element exists. Only the first match of
			// either tag is used.
			if (eRoot == null) {
				root = doc.getElementsByTag("cklp");
				eRoot = root.first();
			}
			if (eRoot != null) {
				String dataurl = "";
				String resurl = "";
				String userinfo = "";

				if (eRoot.hasAttr("daturl")) {
					dataurl = eRoot.attr("daturl");
				}

				if (eRoot.hasAttr("resurl")) {
					resurl = eRoot.attr("resurl");
				}

				if (eRoot.hasAttr("userinfo")) {
					userinfo = eRoot.attr("userinfo");
				}

				if (!TextUtils.isEmpty(dataurl) && !TextUtils.isEmpty(resurl)) {
					parsedConfig = new ParsedConfig(dataurl, resurl, userinfo);

					// Only the first edition descendant is read. Its attributes default to "" and
					// none of them is required.
					Node eEdition = eRoot.getElementsByTag("edition").first();
					if (eEdition != null) {
						String name = "";
						String chs = "";
						String eng = "";

						String descChs = "";
						String descEng = "";

						String link = "";

						String logo1 = "";
						String logo2 = "";

						String apkIcon = "";
						String background = "";

						String picVer = "";

						if (eEdition.hasAttr("name")) {
							name = eEdition.attr("name");
						}

						if (eEdition.hasAttr("chs")) {
							chs = eEdition.attr("chs");
						}

						if (eEdition.hasAttr("eng")) {
							eng = eEdition.attr("eng");
						}

						if (eEdition.hasAttr("descchs")) {
							descChs = eEdition.attr("descchs");
						}

						if (eEdition.hasAttr("desceng")) {
							descEng = eEdition.attr("desceng");
						}

						if (eEdition.hasAttr("link")) {
							link = eEdition.attr("link");
						}

						if (eEdition.hasAttr("logo1")) {
							logo1 = eEdition.attr("logo1");
						}

						if (eEdition.hasAttr("logo2")) {
							logo2 = eEdition.attr("logo2");
						}

						if (eEdition.hasAttr("apkicon")) {
							apkIcon = eEdition.attr("apkicon");
						}

						if (eEdition.hasAttr("bg")) {
							background = eEdition.attr("bg");
						}

						if (eEdition.hasAttr("picver")) {
							picVer = eEdition.attr("picver");
						}

						parsedConfig.edition = new EditionInfo(name, chs, eng,
								descChs, descEng, link, logo1, logo2, apkIcon,
								background, picVer);
					}

					// Only msg elements under the first message element count. A msg without text
					// is dropped, while an empty link is kept.
					Element eMessage = eRoot.getElementsByTag("message").first();
					if (eMessage != null) {
						Elements eMsgs = eMessage.getElementsByTag("msg");

						if (eMsgs != null) {
							for (Element eMsg : eMsgs) {
								if (eMsg != null) {
									String text = "";
									String link = "";
									if (eMsg.hasAttr("text")) {
										text = eMsg.attr("text");
									}
									if (eMsg.hasAttr("link")) {
										link = eMsg.attr("link");
									}
									if (!TextUtils.isEmpty(text)) {
										parsedConfig.messages
												.add(new MessageInfo(text, link));
									}
								}
							}
						}
					}

					// Every series descendant of the root is tried. One that fails parseSeries's
					// checks is skipped rather than failing the whole parse.
					Elements serEles = eRoot.getElementsByTag("series");
					if (serEles != null) {
						for (Element serEle : serEles) {
							SeriesInfo ser = parseSeries(serEle);
							if (ser != null) {
								parsedConfig.series.add(ser);
							}
						}
					}
				}
			}
		}

		return parsedConfig;
	}

	/**
	 * Returns "" unless at least one page holding custom items is written, with those items only;
	 * config-defined items are never saved.
	 */
	public String toJson(SeriesInfo series) {
		String msg = "";

		if (series == null || series.pages == null || series.pages.isEmpty()) {
			return msg;
		}

		JSONObject jsSeries = new JSONObject();

		try {
			jsSeries.put("id", series.id);
			jsSeries.put("name", series.name);
			jsSeries.put("chs", series.chs);
			jsSeries.put("eng", series.eng);
			jsSeries.put("op", series.op);
			jsSeries.put("st", series.status);

			JSONArray jsPages = new JSONArray();

			// Only the user-added apps are written out, with the pages that hold them
			for (PageInfo page : series.pages) {
				if (page == null || page.items == null || page.items.isEmpty()) {
					continue;
				}
				JSONObject jsPage = new JSONObject();
				jsPage.put("id", page.id);
				jsPage.put("mode", page.mode);

				JSONArray jsItems = new JSONArray();
				for (PageItem item : page.items) {
					// Config-defined items and the placeholder from addOrRemoveAddButton have
					// isCustom false and are passed over. For a custom item, only id, idx, seat,
					// type, chs, eng and pkg are written.
					if (item == null || !item.isCustom) {
						continue;
					}
					JSONObject jsItem = new JSONObject();

					jsItem.put("id", item.id);
					jsItem.put("idx", item.idx);
					jsItem.put("seat", item.seat);
					jsItem.put("type", item.type);

					jsItem.put("chs", item.chs);
					jsItem.put("eng", item.eng);

					jsItem.put("pkg", item.pkg);

					jsItems.put(jsItem);
				}

				// A page holding no custom items is left out entirely. For example, a series with
				// one page of 6 config items and 2 custom items yields one page entry with 2
				// items.
				if (jsItems.length() > 0) {
					jsPage.put("item", jsItems);
					jsPages.put(jsPage);
				}
			}

			// If no page entry was written, msg stays "" even though the series fields were filled
			// in. A JSONException is logged and also leaves whatever msg held.
			if (jsPages.length() > 0) {
				jsSeries.put("page", jsPages);
				msg = jsSeries.toString();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
	
	/**
	 * Splits items into pages of at most eight, numbered from 1 with mode 9. For 17 items,
	 * pageCount is (17 - 1) / 8 + 1 = 3, holding items 0-7, 8-15 and 16. Each item's pageId is
	 * overwritten, but id, idx and seat are left for renumberItems. An empty list gives no pages.
	 */
	public ArrayList<PageInfo> paginate(int seriesId, ArrayList<PageItem> items) {
		ArrayList<PageInfo> pages = new ArrayList<ConfigParser.PageInfo>();
		
		int size = items.size();
		
		if (size > 0) {
			int pageCount = (size - 1) / 8 + 1;
			int i, j;
			
			for (i = 0; i < pageCount; i++) {
				PageInfo page = new PageInfo(i + 1, 9);
				page.seriesId = seriesId;
				for (j = 0; j < 8; j++) {
					int k = i * 8 + j;
					if (k >= size) {
						break;
					}
					items.get(k).pageId = page.id;
					page.items.add(items.get(k));
				}
				
				pages.add(page);
			}
		}
		
		return pages;
	}
	
	/**
	 * Gives each item an id, idx and seat equal to its 1-based position. Only id is compared, so
	 * an item that already holds the right id keeps its idx and seat unchanged. Null entries keep
	 * their slot and use up a position.
	 */
	public void renumberItems(PageInfo page) {
		int size = page.items.size();
		for (int i = 0; i < size; i++) {
			PageItem item = page.items.get(i);

			if (item != null && item.id != (i + 1)) {
				item.id = i + 1;
				item.idx = i + 1;
				item.seat = i + 1;
			}
		}
	}
	
	/**
	 * Removes only the first item whose pkg equals item.pkg, scanning pages and then items in
	 * order, and returns true if one was found. It neither renumbers the page nor drops a page
	 * left empty.
	 */
	public boolean removeItem(SeriesInfo series, PageItem item) {
		if (series.pages == null || series.pages.isEmpty() || TextUtils.isEmpty(item.pkg)) {
			return false;
		}
		int size = series.pages.size();
		PageInfo pg;
		int ls, i, li;
		PageItem itItem;
		for (i = 0; i < size; i++) {
			pg = series.pages.get(i);
			if (pg != null && pg.items != null && !pg.items.isEmpty()) {
				ls = pg.items.size();
				for (li = 0; li < ls; li++) {
					itItem = pg.items.get(li);
					if (itItem != null && item.pkg.equals(itItem.pkg)) {
						// Returning at once means the loop never runs on with bounds ls and size
						// that no longer match the list.
						pg.items.remove(itItem);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Needs at least one page in series, since the last page is fetched at count - 1. Returns
	 * false when the apps fit on the last page and true when new pages were added. Example: a last
	 * page with 5 items and 12 apps gives availCount 3, which fills ids 6 to 8. The 9 apps left
	 * need (9 - 1) / 8 + 1 = 2 new pages, with ids lastPage.id + 1 and + 2, holding 8 apps and 1
	 * app.
	 */
	public boolean appendApps(SeriesInfo series, ArrayList<AppItem> apps) {
		int count = series.pages.size();
		PageInfo lastPage = series.pages.get(count - 1);
		int itemCount = lastPage.items.size();
		int appCount = apps.size();
		// There are still spaces left to place some apps
		if (itemCount + appCount <= 8) {
			// Item ids continue from the current count, for example from 6 on a page with 5 items.
			// They match positions only if that page is already numbered 1 to n.
			fillPage(lastPage, itemCount + 1, appCount, apps, 0);
			return false;
		} else { // new pages needed to accommodate appCount of apps
			int availCount = 8 - itemCount;
			fillPage(lastPage, itemCount + 1, availCount, apps, 0);
			int startIdx = 0 + availCount;
			appCount -= availCount;
			int extraPageCount = (appCount - 1) / 8 + 1;
			int lastPageId = lastPage.id;
			for (int i = 0; i < extraPageCount; i++) {
				PageInfo page = new PageInfo(lastPageId + 1 + i, 9);
				page.seriesId = series.id;
				series.pages.add(page);
				int fillCount = appCount >= 8 ? 8 : appCount;
				fillPage(page, 1, fillCount, apps, startIdx);
				startIdx += fillCount;
				appCount -= fillCount;
			}
			return true;
		}
	}
	
	// Returns true when a page was added or removed
	public boolean addOrRemoveAddButton(SeriesInfo series, boolean add) {
		// Like appendApps, this needs a non-empty page list.
		int count = series.pages.size();
		PageInfo lastPage = series.pages.get(count -1);
		int itemCount = lastPage.items.size();
		
		int insertIndex = itemCount + 1;
		boolean insertPage = false;

		if (add) {
			if (itemCount >= 8) {
				// The new page id is count + 1, not lastPage.id + 1 as in appendApps. The two
				// agree while pages are numbered 1 to count.
				PageInfo page = new PageInfo(count + 1, 9);
				page.seriesId = series.id;
				series.pages.add(page);
				insertIndex = 1;
				insertPage = true;
				lastPage = page;
			}
			// Placeholder whose pkg is PKG_ADD_ITEM, with id, idx and seat set to its position.
			// isCustom stays false, so toJson skips it and removeAppendedPages leaves it in place.
			PageItem addItem = new PageItem(insertIndex, "", "", "", "", "",
					"PKG_ADD_ITEM", 0, "", "", "", 0, insertIndex, insertIndex,
					0, "", "", "", 0, 0, 0);
			addItem.pageId = lastPage.id;
			lastPage.items.add(addItem);
		} else {
			// A last page holding one item or none is removed whatever that item is, and the
			// return value reports the lost page. On a larger page, only a trailing PKG_ADD_ITEM
			// is taken out, so a call with no placeholder there changes nothing.
			if (itemCount <= 1) {
				lastPage.items.clear();
				series.pages.remove(lastPage);
				insertPage = true;
			} else {
				PageItem existAddItem = lastPage.items.get(itemCount - 1);
				if (existAddItem != null
						&& "PKG_ADD_ITEM".equals(existAddItem.pkg)) {
					lastPage.items.remove(existAddItem);
				}
			}
		}

		return insertPage;
	}
	
	/**
	 * Strips every isCustom item and drops pages that become empty as a result. Pages that were
	 * already empty are kept, since the check for items comes first. Both loops run backwards so
	 * that each removal shifts only entries already visited. Remaining items are not renumbered.
	 */
	public void removeAppendedPages(SeriesInfo series) {
		if (series.pages == null || series.pages.isEmpty()) {
			return;
		}

		int size = series.pages.size();
		PageInfo pg;
		int i;
		PageItem itItem;
		for (i = size - 1; i >= 0; i--) {
			pg = series.pages.get(i);
			if (pg != null && pg.items != null && !pg.items.isEmpty()) {
				for (int li = pg.items.size() - 1; li >= 0; li--) {
					itItem = pg.items.get(li);
					if (itItem != null && itItem.isCustom) {
						pg.items.remove(li);
					}
				}
				if (pg.items.isEmpty()) {
					series.pages.remove(pg);
				}
			}
		}
	}

	/**
	 * Finds the first non-empty page with fewer than eight items. If it is the last page, only
	 * that page is renumbered. Otherwise all items are gathered in page order and repaginated from
	 * page id 1, which drops empty pages. Example: pages of 8, 5 and 8 items become pages of 8, 8
	 * and 5, each renumbered 1 to n. If every page is full or empty, nothing changes.
	 */
	public void compactPages(SeriesInfo series) {
		int pageCount = series.pages.size();
		PageInfo page = null;
		int index = -1;
		// Find the first page that is not full
		for (int i = 0; i < pageCount; i++) {
			page = series.pages.get(i);
			if (page != null && page.items != null && !page.items.isEmpty()
					&& page.items.size() < 8) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			if (index == pageCount - 1) {
				renumberItems(page);
			} else {
				ArrayList<PageItem> allItems = new ArrayList<PageItem>();
				for (int i = 0; i < pageCount; i++) {
					page = series.pages.get(i);
					if (page != null && page.items != null && !page.items.isEmpty()) {
						allItems.addAll(page.items);
					}
				}
				// The old list is cleared before it is replaced, so any other holder of that list
				// sees it empty.
				series.pages.clear();
				series.pages = paginate(series.id, allItems);
				for (PageInfo p : series.pages) {
					renumberItems(p);
				}
			}
		}
	}

	/**
	 * Adds fillCount entries from apps starting at offset, so offset + fillCount must not exceed
	 * apps.size(). id, idx and seat count up from beginId, chs and eng both take the app's name,
	 * and isCustom is set so that toJson and removeAppendedPages recognise the entries. A null app
	 * is skipped without using up an id, so the page gets one item fewer.
	 */
	private void fillPage(PageInfo page, int beginId, int fillCount,
			ArrayList<AppItem> apps, int offset) {
		for (int i = 0; i < fillCount; i++) {
			AppItem app = apps.get(offset + i);
			if (app != null) {
				PageItem newItem = new PageItem(beginId, "", app.getName(), app.getName(), "", "", app.getPackageName(), 0, "", "", "", 0,
						beginId, beginId, 0, "", "", "", 0, 0, 0);
				newItem.pageId = page.id;
				newItem.isCustom = true;
				page.items.add(newItem);
				beginId ++;
			}
		}
	}

}
