/*
 * Drives company, department and role management with the administrator's token, asserting the
 * server's fixed Chinese message for each success and refusal. Every test names its objects with
 * unique(), so reruns against the same database do not collide. Companies and departments are each
 * built as a parent with one child, to show that deletion is refused while a child exists and
 * allowed once it is gone. Roles add paging, renaming, a role in use that cannot be deleted, and
 * separation between companies.
 */
package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Companies, departments, roles. */
class OrganisationTest extends AdminSupport {

	@Test
	void manageCompanies() {
		String token = adminToken();
		// newCompany returns an array whose element 0 is used as the company id and element 1 as a
		// token of that company.
		String[] parent = newCompany(token); // also logs in as the company's new admin
		String[] sibling = newCompany(token);
		String childName = unique("child");
		JSONObject child = post("/company/save", "token", token, "name", childName, "pId", parent[0]);
		JSONArray all = post("/company/list2", "token", token).getJSONArray("data2");
		String childId = byField(all, "companyName", childName).getString("id");
		// The new company's administrator is named admin_ followed by the company id; the id is
		// looked up by name in list2.
		assertEquals("admin_" + childId, child.getString("adminName"));
		String parentName = byField(all, "id", parent[0]).getString("companyName");
		// Saving a company under an existing name is refused, whatever the parent.
		assertEquals("该公司已存在", post("/company/save", "token", token, "name", parentName, "pId", "1").getString("message"));

		// The tree's single root holds the other companies as children; the parent's node must
		// hold just the one child saved above.
		JSONArray tree = post("/company/list", "token", token).getJSONArray("data").getJSONObject(0).getJSONArray("children");
		assertEquals(1, byField(tree, "id", parent[0]).getJSONArray("children").size());
		// alllist and alllist2 answer with no token at all; the root's id is 1.
		JSONObject open = post("/company/alllist"); // open without a token
		assertEquals(1, open.getJSONArray("data").getJSONObject(0).getIntValue("id"));
		assertEquals("success", post("/company/alllist2").getString("state"));

		// Renaming the sibling to the parent's name is refused; a fresh unique name is then
		// accepted and shows up in the open list.
		assertEquals("存在同名的公司，请修改公司名",
				post("/company/modify", "token", token, "id", sibling[0], "name", parentName, "pId", "1").getString("message"));
		String renamed = unique("renamed");
		assertEquals("修改成功", post("/company/modify", "token", token, "id", sibling[0], "name", renamed, "pId", "1").getString("message"));
		assertEquals(renamed, byField(post("/company/alllist2").getJSONArray("data2"), "id", sibling[0]).getString("companyName"));

		// Order matters here: the parent cannot be deleted while its child exists, so the child
		// goes first, and company 1 is never deletable.
		assertEquals("删除公司失败,该公司存在子公司!", post("/company/delete", "token", token, "id", parent[0]).getString("message"));
		assertEquals("删除成功!", post("/company/delete", "token", token, "id", childId).getString("message"));
		assertEquals("删除成功!", post("/company/delete", "token", token, "id", parent[0]).getString("message"));
		assertEquals("总公司不能删除!", post("/company/delete", "token", token, "id", "1").getString("message"));
	}

	@Test
	void manageDepartments() {
		String token = adminToken();
		String top = unique("dept");
		String sub = unique("sub");
		// pId 0 makes a top-level department, and a second save with the same name under the same
		// parent is refused.
		assertEquals("新建部门成功", post("/department/save", "token", token, "name", top, "pId", "0").getString("message"));
		assertEquals("存在同名的部门", post("/department/save", "token", token, "name", top, "pId", "0").getString("message"));
		String topId = byField(post("/department/list2", "token", token).getJSONArray("data"), "departmentName", top).getString("id");
		post("/department/save", "token", token, "name", sub, "pId", topId);

		JSONObject node = byField(post("/department/list", "token", token).getJSONArray("departments"), "id", topId);
		String subId = node.getJSONArray("children").getJSONObject(0).getString("id");
		assertEquals(sub, node.getJSONArray("children").getJSONObject(0).getString("title"));
		String renamed = unique("renamed");
		assertEquals("修改成功", post("/department/modify", "token", token, "id", subId, "departmentName", renamed, "pId", topId).getString("message"));
		// Renaming a department to the name it already carries is refused as a duplicate.
		assertEquals("存在同名的部门", post("/department/modify", "token", token, "id", subId, "departmentName", renamed, "pId", topId).getString("message"));

		// The delete endpoint answers its text under the key departments rather than message.
		assertEquals("无法删除，该部门存在子部门", post("/department/delete", "token", token, "id", topId).getString("departments"));
		assertEquals("删除成功", post("/department/delete", "token", token, "id", subId).getString("departments"));
		assertEquals("删除成功", post("/department/delete", "token", token, "id", topId).getString("departments"));
		// byField returns null when no element matches, which shows the department is gone.
		assertEquals(null, byField(post("/department/list2", "token", token).getJSONArray("data"), "id", topId));
	}

	@Test
	void manageRoles() {
		String token = adminToken();
		String prefix = unique("r");
		assertEquals("操作成功", post("/role/add", "token", token, "name", prefix + "a").getString("message"));
		post("/role/add", "token", token, "name", prefix + "b");
		assertEquals("有重名的角色", post("/role/add", "token", token, "name", prefix + "a").getString("message"));

		// With limit 1, count still reports both roles matching the prefix while data holds just
		// one; page 2 of listByPage2 gives the other role.
		JSONObject page = get("/role/listByPage", "token", token, "name", prefix, "page", "1", "limit", "1");
		assertEquals(2, page.getIntValue("count"));
		String idA = page.getJSONArray("data").getJSONObject(0).getString("id");
		JSONObject page2 = get("/role/listByPage2", "token", token, "name", prefix, "page", "2", "limit", "1");
		String idB = page2.getJSONArray("data").getJSONObject(0).getString("id");
		assertTrue(byField(get("/role/list", "token", token).getJSONArray("data"), "id", idB) != null);

		// Posting add with an existing id renames that role instead of creating a new one.
		post("/role/add", "token", token, "id", idA, "name", prefix + "c");
		assertEquals(prefix + "c", get("/role/get/" + idA, "token", token).getString("name"));

		// Giving role a to a user of userType 3 makes that role undeletable, while the unused role
		// b is deleted and the count drops to 1.
		saveUser(token, unique("holder"), "Pw@12345", "3", idA);
		assertEquals("该角色正在使用中,无法删除", post("/role/delete", "token", token, "id", idA).getString("message"));
		assertEquals("删除成功", post("/role/delete", "token", token, "id", idB).getString("message"));
		assertEquals(1, get("/role/listByPage", "token", token, "name", prefix, "page", "1", "limit", "10").getIntValue("count"));

		// A role created with another company's token cannot be read, renamed or deleted with the
		// head administrator's token, and the final assertion shows its name unchanged.
		String other = newCompany(token)[1]; // another company's role is out of reach
		post("/role/add", "token", other, "name", prefix + "x");
		String idX = get("/role/list", "token", other).getJSONArray("data").getJSONObject(0).getString("id");
		assertNull(getForString("/role/get/" + idX, "token", token));
		post("/role/add", "token", token, "id", idX, "name", prefix + "y");
		assertEquals("删除失败", post("/role/delete", "token", token, "id", idX).getString("message"));
		assertEquals(prefix + "x", get("/role/get/" + idX, "token", other).getString("name"));
	}
}
