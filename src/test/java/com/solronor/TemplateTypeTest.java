/*
 * Walks one designer's template folders end to end over HTTP: it creates them with the login token
 * and the third-party token, refuses duplicate names within a parent, renames, reorders, lists
 * them as a tree and deletes them. A second designer makes a folder with the same top name to show
 * that the name check is scoped to each designer. Later steps reuse ids made earlier in the
 * method, so the order matters: the duplicate and rename checks need the folders made above, and
 * the delete checks need the template placed in the monthly folder.
 */
package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The designers' template folders (/templateType). */
class TemplateTypeTest extends TemplateSupport {

	@Test
	void designerFoldersWithLoginAndThirdPartyTokens() throws Exception {
		String account = unique("tt");
		int me = user(account, 4, "");
		String t = token(account);

		String top = unique("销售");
		int sales = folder(t, top, 0);
		int monthly = folder(t, "月报", sales);
		// checkType is asked about a name already used under sales, so it reports the clash
		// instead of creating a second folder.
		JSONObject dup = post("/templateType/checkType", "token", t, "name", "月报", "pId", "" + sales);
		assertEquals("创建失败,存在同名的模板类型", dup.getString("message"));
		String other = unique("tt");
		int otherId = user(other, 4, "");
		folder(token(other), top, 0); // the folders are per designer

		// newType, update and deleteType take only the third-party token
		assertEquals("无权限访问", getForString("/templateType/newType", "token", t, "name", "x", "pId", "0"));
		String tmp = unique("临时");
		JSONObject made = get("/templateType/newType", "token", thirdToken(me, 0), "name", tmp, "pId", "0");
		assertEquals("success", made.getString("state"), made.toJSONString());
		int temp = made.getIntValue("id");
		// Repeating the name without pId is still refused, as a duplicate of the folder just made
		// under pId 0.
		assertEquals("操作失败,存在同名的目录", get("/templateType/newType", "token", thirdToken(me, 0), "name", tmp).getString("message"));
		// The rename made through update is read back with the login token, so both tokens see the
		// same folder.
		assertEquals("success", get("/templateType/update", "token", thirdToken(me, 0), "id", "" + temp, "name", top + "2").getString("state"));
		assertEquals(top + "2", get("/templateType/get/" + temp, "token", t).getString("name"));

		// add spells the parent key as pid in lower case, unlike checkType and rename.
		assertEquals("操作失败,存在同名的目录", post("/templateType/add", "token", t, "name", top, "pid", "0").getString("message"));
		assertEquals("success", post("/templateType/add", "token", t, "name", top + "财务", "pid", "0").getString("state"));
		// temp is moved to the root under a name that add has just created there, so the rename is
		// refused.
		assertEquals("重命名失败,目录下有同名的模板类型",
				post("/templateType/rename", "token", t, "id", "" + temp, "pId", "0", "name", top + "财务").getString("message"));
		assertEquals("success", post("/templateType/rename", "token", t, "id", "" + temp, "pId", "0", "name", top + "3").getString("state"));

		// the listing numbers the new folders (order_num 0) and gives the tree
		JSONArray roots = get("/templateType/listByUser", "token", t).getJSONArray("data").getJSONObject(0).getJSONArray("children");
		assertEquals(top, roots.getJSONObject(0).getString("name"));
		assertEquals(monthly, roots.getJSONObject(0).getJSONArray("children").getJSONObject(0).getIntValue("id"));
		// Giving sales order_num 9, above the 0 of the other folders, moves it to the end of the
		// root's children, as the second listing checks.
		JSONArray order = JSONArray.parseArray("[{\"id\":" + sales + ",\"order_num\":9}]");
		assertEquals("success", json("/templateType/saveNewOrder", t, order).getString("state"));
		roots = get("/templateType/listByUser", "token", t).getJSONArray("data").getJSONObject(0).getJSONArray("children");
		assertEquals(sales, roots.getJSONObject(roots.size() - 1).getIntValue("id"));

		// /list shows every designer under the company's design administrator
		saveUser(adminToken(), unique("da"), PWD, "2", "");
		String tree = get("/templateType/list", "token", adminToken()).toJSONString();
		assertTrue(tree.contains("root_" + me) && tree.contains("root_" + otherId), tree); // other's folder not yet numbered

		// a folder holding a template is kept by /delete; deleteType removes without checking
		templates(t, monthly, "" + role(unique("r")), "01", unique("m"));
		// monthly now holds the template made above, so /delete refuses it, while the empty temp
		// folder is removed.
		assertEquals("删除失败,该目录下有模板文件,无法删除", post("/templateType/delete", "token", t, "id", "" + monthly).getString("message"));
		assertEquals("success", post("/templateType/delete", "token", t, "id", "" + temp).getString("state"));
		assertEquals("success", get("/templateType/deleteType", "token", thirdToken(me, 0), "id", "" + monthly).getString("state"));
		// After deleteType the get route gives a null body for the folder.
		assertEquals(null, getForString("/templateType/get/" + monthly, "token", t));
	}
}
