/*
 * Checks which reports each viewer sees in the template tree endpoints, the PC and mobile viewer
 * folders and the per-user display order. The PER_CLASS lifecycle lets the non-static @BeforeAll
 * fill instance fields once for all tests: a designer, two roles, viewer v1 with role 1, viewer v2
 * with role 2, and three templates spread over two designer folders. Most checks search the raw
 * body for a unique template name, or use node to walk the JSON tree. Some steps go to the
 * database over JDBC, to set the next mobile folder id and to read the stored order rows.
 */
package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Report trees filtered by the viewer's roles, viewer folders (PC and mobile), display order. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TemplateTreeTest extends TemplateSupport {

	/**
	 * Unique names set once by the setup and read by every test.
	 */
	String designer, sales, both, pcOnly, mobile, v1, v2;
	/**
	 * In the order pcOnly, both, mobile.
	 */
	int[] ids;

	/**
	 * Designer folders 销售 > 月报; templates pcOnly (role 1, 销售), both (roles 1 and 2, 月报), mobile (role 1, client "10").
	 * The designer then gets role 1 too.
	 */
	@BeforeAll
	void templatesForTwoViewers() {
		designer = unique("ds");
		int designerId = user(designer, 4, "");
		String t = token(designer);
		// Both roles belong to company 1 and are added by the administrator.
		int r1 = role(unique("r")), r2 = role(unique("r"));
		v1 = unique("v");
		v2 = unique("v");
		// v1 gets role 1 only, so it should see all three templates; v2 gets role 2 only, so it
		// should see just both.
		user(v1, 3, "" + r1);
		user(v2, 3, "" + r2);
		sales = unique("销售");
		int salesId = folder(t, sales, 0);
		pcOnly = unique("pc");
		both = unique("both");
		mobile = unique("mob");
		// Client type "01" marks PC templates and "10" the mobile one; each templates call saves
		// one name, so its first id is taken.
		ids = new int[] { templates(t, salesId, "" + r1, "01", pcOnly)[0], templates(t, folder(t, "月报", salesId), r1 + "," + r2, "01", both)[0],
				templates(t, salesId, "" + r1, "10", mobile)[0] };
		// /user/save keeps no roles for a designer; /user/update does
		assertEquals("修改成功", post("/user/update", "token", adminToken(), "id", "" + designerId, "account", designer, "name", designer,
				"password", "", "userType", "4", "roleId", "" + r1).getString("message"));
	}

	/** The first node titled (or labelled) title, searched through the whole answer. */
	static JSONObject node(Object json, String title) {
		// Matches on either "title" or "label", since the answers name nodes with one key or the
		// other.
		if (json instanceof JSONObject && (title.equals(((JSONObject) json).getString("title")) || title.equals(((JSONObject) json).getString("label")))) {
			return (JSONObject) json;
		}
		// Depth-first: an object's values and an array's elements are searched in turn, and any
		// other value has nothing inside, so the search ends with null there.
		Iterable<?> inner = json instanceof JSONObject ? ((JSONObject) json).values() : json instanceof JSONArray ? (JSONArray) json : List.of();
		for (Object o : inner) {
			JSONObject found = node(o, title);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	void treesListWhatTheViewersRolesAllow() {
		// v1 sees pcOnly and both, while v2 sees both but not pcOnly.
		String t1 = token(v1), t2 = token(v2);
		for (String tree : new String[] { "getTemplateTreeByUser", "getTemplateNewTreeByUser", "getTemplateNewTreeByUserWithCombine",
				"getTemplateTreeByUserTwo" }) {
			String mine = getForString("/template/" + tree, "token", t1), other = getForString("/template/" + tree, "token", t2);
			assertTrue(mine.contains(pcOnly) && mine.contains(both), tree + mine);
			assertTrue(other.contains(both) && !other.contains(pcOnly), tree + other);
		}
		Object folders = JSON.parse(getForString("/template/getTemplateTreeByUser", "token", t1));
		// Shows that both sits in 月报, which sits in the sales folder.
		assertTrue(node(node(folders, sales), "月报").toJSONString().contains(both));
		// searchname narrows the tree to matching templates, so pcOnly drops out.
		assertFalse(getForString("/template/getTemplateTreeByUser", "token", t1, "searchname", both).contains(pcOnly));
		assertTrue(get("/template/getTemplateNewTreeByUserWithCombine", "token", t1).toJSONString().contains("组合报表"));
		// The mobile template, client "10", is left out of this PC tree.
		assertFalse(getForString("/template/getTemplateNewTreeByUser", "token", t1).contains(mobile));
		// the menu of the calling user: its own folders, with their PC templates that its roles see
		JSONObject menu = node(get("/template/getTemplateTreeByUser2", "token", token(designer)).getJSONArray("menuInfo"), sales);
		assertTrue(node(menu, pcOnly) != null && node(node(menu, "月报"), both) != null, String.valueOf(menu));

		// Only role 1 may see the mobile template, so v1 finds it in each mobile tree and v2 does
		// not.
		for (String tree : new String[] { "getMobileTempTree", "getMobileTemplateTreeByUser", "getMobileTemplateNewTreeByUser" }) {
			assertTrue(getForString("/template/" + tree, "token", t1).contains(mobile), tree);
			assertFalse(getForString("/template/" + tree, "token", t2).contains(mobile), tree);
		}
	}

	@Test
	void viewerFoldersHoldTemplates() throws Exception {
		String t = token(v1);
		// The empty kind gives /userdir/ and /usertempdir/, and "mobile" gives /mobileuserdir/ and
		// /mobileusertempdir/; both run the same flow.
		for (String kind : new String[] { "", "mobile" }) {
			String dir = "/" + kind + "userdir/";
			assertEquals("success", post(dir + "adduserdir", "token", t, "tempDirName", "常用", "pid", "0").getString("state"));
			assertEquals("目录名称不能重复", post(dir + "adduserdir", "token", t, "tempDirName", "常用", "pid", "0").getString("message"));
			assertEquals("目录名称不能为空", post(dir + "adduserdir", "token", t, "tempDirName", " ").getString("message"));
			int top = idOf(get(dir + "getuserdir", "token", t).getJSONArray("data"), "tempDirName", "常用");
			if (!kind.isEmpty()) { // the mobile sub-folder gets the id of the mobile template it holds
				try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + TEST_DATABASE + "?user=root&password=")) {
					// The next mobile folder row then takes ids[2] as its id, as checked further
					// down.
					c.createStatement().execute("alter table sys_mobile_userdir auto_increment = " + ids[2]);
				}
			}
			post(dir + "adduserdir", "token", t, "tempDirName", "子", "pid", "" + top);
			int sub = idOf(get(dir + "getuserdir", "token", t).getJSONArray("data"), "tempDirName", "子");
			// Renaming sub to 常用 is rejected, though 常用 sits at the top level and sub under it, so
			// names are checked across more than one parent.
			assertEquals("目录名称不能重复", post(dir + "updateuserdir", "token", t, "id", "" + sub, "pid", "" + top, "tempDirName", "常用").getString("message"));
			assertEquals("success", post(dir + "updateuserdir", "token", t, "id", "" + sub, "pid", "" + top, "tempDirName", "子2").getString("state"));
			assertEquals(sub, node(node(get(dir + "getuserdirTree", "token", t), "常用"), "子2").getIntValue("id"));

			String links = "/" + kind + "usertempdir/";
			// The PC folder holds pcOnly and the mobile folder holds mobile.
			int tpl = kind.isEmpty() ? ids[0] : ids[2];
			assertEquals("success", post(links + "addusertempdir", "token", t, "tempId", "" + tpl, "tempdirId", "" + sub).getString("state"));
			// With menuId, both is linked into the top folder; without menuId the next call is
			// refused.
			assertEquals("success", post(links + "saveusertempdir", "token", t, "menuId", "" + top, "ids", "" + ids[1]).getString("state"));
			assertEquals("参数错误", post(links + "saveusertempdir", "token", t, "ids", "" + tpl).getString("message"));
			if (kind.isEmpty()) {
				JSONObject tree = get("/template/getTemplateNewTreeByUser", "token", t);
				assertTrue(node(node(tree, "常用"), "子2").toJSONString().contains(pcOnly));
				assertTrue(node(tree, "常用").getJSONArray("children").toJSONString().contains(both));
			} else {
				assertEquals(ids[2], sub);
				// In the mobile tree, the mobile template's pid is the sub-folder's id.
				assertEquals(sub, node(node(get("/template/getMobileTempTree", "token", t), "子2"), mobile).getIntValue("pid"));
			}
			assertEquals("删除失败", post(dir + "delbyid", "token", token(v2), "id", "" + sub).getString("message")); // not v2's folder
			assertEquals("success", post(dir + "delbyid", "token", t, "id", "" + sub).getString("state"));
			assertFalse(get(dir + "getuserdir", "token", t).toJSONString().contains("子2"));
		}
	}

	@Test
	void displayOrderReplacesTheUsersRows() throws Exception {
		String t = token(v2);
		// Each kind posts to /pctemporder/ or /mobiletemporder/ and writes to sys_pc_temp_order or
		// sys_mobile_temp_order.
		for (String kind : new String[] { "pc", "mobile" }) {
			String path = "/" + kind + "temporder/savetemporder";
			// One template entry for both and one entry of type dir with tempId 5.
			JSONArray order = JSONArray.parseArray("[{\"tempId\":" + ids[1] + ",\"type\":\"temp\",\"tempOrder\":1},{\"tempId\":5,\"type\":\"dir\"}]");
			assertEquals("success", json(path, t, order).getString("state"));
			// The second save sends only the template entry; the query below finds just ids[1] for
			// v2, so each save replaces the user's earlier rows.
			order.remove(1);
			assertEquals("success", json(path, t, order).getString("state"));
			// An empty array is rejected with 参数不正确.
			assertEquals("参数不正确", json(path, t, new JSONArray()).getString("message"));
			try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + TEST_DATABASE + "?user=root&password=");
					ResultSet rs = c.createStatement().executeQuery("select group_concat(tempId) from sys_" + kind
							+ "_temp_order o join sys_user u on u.id = o.userId where u.account = '" + v2 + "'")) {
				rs.next();
				assertEquals("" + ids[1], rs.getString(1));
			}
		}
	}
}
