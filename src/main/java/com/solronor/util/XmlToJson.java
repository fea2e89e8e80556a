/*
 * Converts XML text into fastjson objects, then reshapes a converted report-parameter description
 * into data for option pickers. parseText reads the XML with external entities and external DTD
 * loading switched off. elementToJson walks the dom4j tree recursively: leaf elements become
 * string values, nested elements become objects, repeated names become arrays and attributes
 * become "@"-prefixed keys. xmlToJsonObject and xmlToJson wrap that walk and return null when
 * parsing fails. xmlToParamJson takes the walk's output, normalizes its one-or-many shapes through
 * nodes, and builds per-parameter option lists with processData and processMultiData, or a tree
 * through TreeBuilder.
 */
package com.solronor.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.ParamTreeNode;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlToJson {
    /**
     * Parses an inline sample and prints the JSON, in which the root's name is absent and the
     * nested result element appears as an object.
     */
    public static void main(String[] args) {
        String demo =
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><checkCodeResVo><cCheckCode>ZAZJL8</cCheckCode><cValidDate>2022-10-24</cValidDate><resultDto><errorCode>0000</errorCode><errorMessage>成功</errorMessage></resultDto></checkCodeResVo>";
        System.out.println(xmlToJsonObject(demo).toString());
    }

    private static Document parseText(String xml) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // The features are set before read, so external entities are not resolved and an
            // external DTD is not loaded while parsing.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // A reader that rejects a feature surfaces as DocumentException, so callers handle one
            // checked exception for both configuration and parse errors.
            throw new DocumentException(e.getMessage(), e);
        }
        // Because the input is a character stream, the encoding named in the XML prolog is not
        // used to decode the text.
        return reader.read(new InputSource(new StringReader(xml)));
    }

    /**
     * The keys are the root's attributes and children, not the root's name (except in the
     * text-only root case in elementToJson). Malformed input prints the stack trace and returns
     * null, so callers must check for null.
     */
    public static JSONObject xmlToJsonObject(String xml) {
        Document doc;
        try {
            doc = parseText(xml);
            JSONObject json = new JSONObject();
            elementToJson(doc.getRootElement(), json);
            return json;
        } catch (DocumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Expects the object that elementToJson built from a report-parameter document and maps each
     * ParamName to its picker data. Only ParamType "4", "5" and "14" add an entry, other types are
     * skipped, and a repeated ParamName keeps the last entry built. Without a ReportParam key the
     * result is empty.
     */
    public static JSONObject xmlToParamJson(JSONObject jsonObject) {
        JSONObject result = new JSONObject();

        //它代表的是ParamOption对象
        jsonObject.getJSONObject("ParamOption");

        //可以是对象，也可以是数组
        if (jsonObject.containsKey("ReportParam")) {
            // elementToJson stores a single ReportParam element as a JSONObject and several as a
            // JSONArray, so both shapes are handled below.
            Object object = jsonObject.get("ReportParam");
            //单个报表参数
            if (object instanceof JSONObject) {
                JSONObject param = (JSONObject) object;
                // Options come from the Node key, normalized to an array however many Node
                // elements the parameter had.
                JSONArray node = nodes(param);
                String paramType = param.getString("ParamType");
                String paramName = param.getString("ParamName");
                String defaultValue = param.getString("DefaultValue");

                //单选下拉框
                if (paramType.equals("4")) {
                    // Single-select: each option becomes {name: ShowFieldData, value:
                    // ActualFieldData}. An option with its own Node gets a recursive children list
                    // and is never marked selected itself. A leaf is marked selected only when its
                    // ActualFieldData equals DefaultValue exactly.
                    JSONArray newData = new JSONArray();

                    for (int j = 0; j < node.size(); j++) {
                        JSONObject nodeDataObj = node.getJSONObject(j);
                        JSONObject newObj = new JSONObject();
                        newObj.put("name", nodeDataObj.getString("ShowFieldData"));
                        newObj.put("value", nodeDataObj.getString("ActualFieldData"));

                        if (nodeDataObj.containsKey("Node")) {
                            newObj.put("children", processData(nodeDataObj, defaultValue));
                        } else {
                            // A missing DefaultValue compares unequal to every value, so no leaf
                            // is selected.
                            if (nodeDataObj.getString("ActualFieldData").equals(defaultValue)) {
                                newObj.put("selected", true);
                            }
                        }
                        newData.add(newObj);
                    }
                    result.put(paramName, newData);
                }
                //多选下拉框
                if (paramType.equals("5")) {
                    JSONArray newData = new JSONArray();
                    for (int j = 0; j < node.size(); j++) {
                        JSONObject nodeDataObj = node.getJSONObject(j);
                        JSONObject newObj = new JSONObject();
                        newObj.put("name", nodeDataObj.getString("ShowFieldData"));
                        newObj.put("value", nodeDataObj.getString("ActualFieldData"));

                        if (!nodeDataObj.containsKey("Node")) {
                            // Multi-select: DefaultValue is split on commas with no trimming.
                            // "a,c" selects the leaves valued a and c, but "a, c" yields " c", so
                            // only a matches. A null DefaultValue gives no parts, so nothing is
                            // selected.
                            String[] values = defaultValue == null ? new String[0] : defaultValue.split(",");
                            List<String> valList = Arrays.asList(values);
                            for (int m = 0; m < valList.size(); m++) {
                                if (valList.get(m).equals(nodeDataObj.getString("ActualFieldData"))) {
                                    newObj.put("selected", true);
                                    break;
                                }
                            }
                        } else {
                            // Nested options go to processMultiData, which applies the same comma
                            // rule at every depth.
                            newObj.put("children", processMultiData(nodeDataObj, defaultValue));
                        }
                        newData.add(newObj);
                    }
                    result.put(paramName, newData);
                }

                //树型下拉框
                if (paramType.equals("14")) {
                    // Tree picker: each InfiniteComboTreeData entry supplies a name (N), an id (I)
                    // and a parent id (P). The flat list goes with RootId to
                    // TreeBuilder.buildTree, whose returned list becomes the parameter's value.
                    List<ParamTreeNode> list = new ArrayList<>();
                    String rootId = param.getString("RootId");

                    //树型下拉框数据
                    JSONArray nodes = param.getJSONArray("InfiniteComboTreeData");
                    // Without tree data the parameter still gets an entry, an empty list, so
                    // consumers see the key either way.
                    if (nodes == null) {
                        result.put(paramName, new ArrayList<>());
                    } else {
                        for (int j = 0; j < nodes.size(); j++) {
                            JSONObject treeNodeObj = nodes.getJSONObject(j);

                            //名称
                            String name = treeNodeObj.getString("N");

                            //id
                            String id = treeNodeObj.getString("I");

                            //父节点
                            String pId = treeNodeObj.getString("P");

                            // Only the entry whose id equals DefaultValue is flagged; with no
                            // DefaultValue, none are.
                            boolean selected;
                            if (id.equals(defaultValue)) {
                                selected = true;
                            } else {
                                selected = false;
                            }
                            ParamTreeNode paramTreeNode = new ParamTreeNode(id, pId, name, selected);
                            list.add(paramTreeNode);
                        }
                        List<ParamTreeNode> treeNodes = TreeBuilder.buildTree(list, rootId);
                        result.put(paramName, treeNodes);
                    }
                }
            } else {
                //多个报表参数
                JSONArray paramArray = (JSONArray) object;

                // Each array element is a separate parameter and goes through the same three
                // ParamType cases as the single-object branch, writing into the same result map.
                for (int i = 0; i < paramArray.size(); i++) {
                    JSONObject param = paramArray.getJSONObject(i);
                    JSONArray node = nodes(param);
                    String paramType = param.getString("ParamType");
                    String paramName = param.getString("ParamName");
                    String defaultValue = param.getString("DefaultValue");

                    //单选下拉框
                    if (paramType.equals("4")) {
                        JSONArray newData = new JSONArray();

                        for (int j = 0; j < node.size(); j++) {
                            JSONObject nodeDataObj = node.getJSONObject(j);
                            JSONObject newObj = new JSONObject();
                            newObj.put("name", nodeDataObj.getString("ShowFieldData"));
                            newObj.put("value", nodeDataObj.getString("ActualFieldData"));

                            if (nodeDataObj.containsKey("Node")) {
                                newObj.put("children", processData(nodeDataObj, defaultValue));
                            } else {
                                if (nodeDataObj.getString("ActualFieldData").equals(defaultValue)) {
                                    newObj.put("selected", true);
                                }
                            }
                            newData.add(newObj);
                        }
                        result.put(paramName, newData);
                    }

                    //多选下拉框
                    if (paramType.equals("5")) {
                        JSONArray newData = new JSONArray();
                        for (int j = 0; j < node.size(); j++) {
                            JSONObject nodeDataObj = node.getJSONObject(j);
                            JSONObject newObj = new JSONObject();
                            newObj.put("name", nodeDataObj.getString("ShowFieldData"));
                            newObj.put("value", nodeDataObj.getString("ActualFieldData"));

                            if (!nodeDataObj.containsKey("Node")) {
                                String[] values = defaultValue == null ? new String[0] : defaultValue.split(",");
                                List<String> valList = Arrays.asList(values);
                                for (int m = 0; m < valList.size(); m++) {
                                    if (valList.get(m).equals(nodeDataObj.getString("ActualFieldData"))) {
                                        newObj.put("selected", true);
                                        break;
                                    }
                                }
                            } else {
                                newObj.put("children", processMultiData(nodeDataObj, defaultValue));
                            }
                            newData.add(newObj);
                        }
                        result.put(paramName, newData);
                    }

                    //树型下拉框
                    if (paramType.equals("14")) {
                        List<ParamTreeNode> list = new ArrayList<>();
                        String rootId = param.getString("RootId");

                        //树型下拉框数据
                        JSONArray nodes = param.getJSONArray("InfiniteComboTreeData");
                        if (nodes == null) {
                            result.put(paramName, new ArrayList<>());
                        } else {
                            for (int j = 0; j < nodes.size(); j++) {
                                JSONObject treeNodeObj = nodes.getJSONObject(j);
                                // 名称
                                String name = treeNodeObj.getString("N");
                                // id
                                String id = treeNodeObj.getString("I");
                                // 父节点
                                String pId = treeNodeObj.getString("P");

                                boolean selected;
                                if (id.equals(defaultValue)) {
                                    selected = true;
                                } else {
                                    selected = false;
                                }
                                ParamTreeNode paramTreeNode = new ParamTreeNode(id, pId, name, selected);
                                list.add(paramTreeNode);
                            }
                            List<ParamTreeNode> treeNodes = TreeBuilder.buildTree(list, rootId);
                            result.put(paramName, treeNodes);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Converts a node's Node children recursively, building the same name/value objects and
     * descending into any child that has its own Node. The same defaultValue is passed down, so a
     * matching leaf at any depth is marked, and several leaves sharing that value are all marked.
     */
    public static JSONArray processData(JSONObject jsonObject, String defaultValue) {
        JSONArray childNodes = nodes(jsonObject);
        JSONArray newData = new JSONArray();
        for (int j = 0; j < childNodes.size(); j++) {
            JSONObject nodeDataObj = childNodes.getJSONObject(j);
            JSONObject newObj = new JSONObject();
            newObj.put("name", nodeDataObj.getString("ShowFieldData"));
            newObj.put("value", nodeDataObj.getString("ActualFieldData"));

            if (nodeDataObj.containsKey("Node")) {
                newObj.put("children", processData(nodeDataObj, defaultValue));
            } else {
                if (nodeDataObj.getString("ActualFieldData").equals(defaultValue)) {
                    newObj.put("selected", true);
                }
            }
            newData.add(newObj);
        }
        return newData;
    }

    /**
     * Multi-select counterpart of processData: the recursion is identical, but leaf selection
     * tests each comma-separated part of defaultValue.
     */
    public static JSONArray processMultiData(JSONObject jsonObject, String defaultValue) {
        JSONArray childNodes = nodes(jsonObject);
        JSONArray newData = new JSONArray();
        for (int j = 0; j < childNodes.size(); j++) {
            JSONObject nodeDataObj = childNodes.getJSONObject(j);
            JSONObject newObj = new JSONObject();
            newObj.put("name", nodeDataObj.getString("ShowFieldData"));
            newObj.put("value", nodeDataObj.getString("ActualFieldData"));

            if (nodeDataObj.containsKey("Node")) {
                newObj.put("children", processMultiData(nodeDataObj, defaultValue));
            } else {
                // Guards the split: a null defaultValue leaves every leaf at this level
                // unselected.
                if (defaultValue != null) {
                    String[] values = defaultValue.split(",");
                    List<String> valList = Arrays.asList(values);
                    for (int m = 0; m < valList.size(); m++) {
                        if (valList.get(m).equals(nodeDataObj.getString("ActualFieldData"))) {
                            newObj.put("selected", true);
                            break;
                        }
                    }
                }
            }
            newData.add(newObj);
        }
        return newData;
    }

    /**
     * Same conversion as xmlToJsonObject, serialized to a JSON string. A parse failure returns
     * null without printing anything.
     */
    public static String xmlToJson(String xml) {
        Document doc;
        try {
            doc = parseText(xml);
            JSONObject json = new JSONObject();
            elementToJson(doc.getRootElement(), json);
            return json.toJSONString();
        } catch (DocumentException e) {
            return null;
        }
    }

    /**
     * Writes the element's attributes and children into the caller's json object. Recursion depth
     * follows element nesting depth.
     */
    public static void elementToJson(Element element, JSONObject json) {
        // Attributes become "@name" keys; values that are blank or the literal text "null" are
        // dropped by isEmpty.
        Iterator attrs = element.attributes().iterator();
        while (attrs.hasNext()) {
            Attribute attr = (Attribute) attrs.next();
            if (!isEmpty(attr.getValue())) {
                json.put("@" + attr.getName(), attr.getValue());
            }
        }
        List<Element> chdEl = element.elements();
        // Only a top-level call can take this branch, since the loop below recurses only into
        // children that have child elements. A root such as <a>5</a> gives {"a":"5"}.
        if (chdEl.isEmpty() && !isEmpty(element.getText())) { //如果没有子元素,只有一个值
            json.put(element.getName(), element.getText());
        }

        for (Iterator iterator = chdEl.iterator(); iterator.hasNext(); ) {
            Element e = (Element) iterator.next();
            // A child counts as nested only if it has child elements, so a child with attributes
            // but only text is handled as a leaf.
            if (!e.elements().isEmpty()) { //判断是否还有子元素
                JSONObject chdjson = new JSONObject();
                elementToJson(e, chdjson);
                // Repeated nested names merge: the first occurrence is stored as an object, the
                // second turns the key into [first, second], and later ones are appended. For
                // example, <r><p><x>1</x></p><p><x>2</x></p></r> gives
                // {"p":[{"x":"1"},{"x":"2"}]}.
                Object o = json.get(e.getName());
                if (o != null) {
                    JSONArray js = null;
                    if (o instanceof JSONArray) {
                        js = (JSONArray) o;
                        js.add(chdjson);
                    }
                    if (o instanceof JSONObject) {
                        JSONObject existingJson = (JSONObject) o;
                        json.remove(e.getName());
                        js = new JSONArray();
                        js.add(existingJson);
                        js.add(chdjson);
                    }
                    json.put(e.getName(), js);
                } else {
                    // A first occurrence whose converted content is empty is not stored, so an
                    // element holding only blank leaves adds no key.
                    if (!chdjson.isEmpty()) {
                        json.put(e.getName(), chdjson);
                    }
                }
            } else {//直接将子元素名称作为key,文本作为值。
                //子元素属性
                Iterator childAttrs = e.attributes().iterator();
                // Leaf attributes go into the same object as the leaf's siblings, not under the
                // leaf. So <r><a k="1">x</a><b k="2">y</b></r> yields a single "@k" key holding
                // "2".
                while (childAttrs.hasNext()) {
                    Attribute attr = (Attribute) childAttrs.next();
                    if (!isEmpty(attr.getValue())) {
                        json.put("@" + attr.getName(), attr.getValue());
                    }
                }
                // Unlike the attribute check, this uses String.isEmpty, so whitespace-only text is
                // kept while a truly empty leaf such as <a/> adds no key.
                if (!e.getText().isEmpty()) {
                    Object o = json.get(e.getName());
                    if (o instanceof JSONArray) {
                        ((JSONArray) o).add(e.getText());
                    } else if (o != null) {
                        // Repeated leaf names collapse into an array: "1" then "2" gives
                        // ["1","2"], and a third value is appended.
                        json.put(e.getName(), new JSONArray().fluentAdd(o).fluentAdd(e.getText()));
                    } else {
                        json.put(e.getName(), e.getText());
                    }
                }
            }
        }
    }

    /**
     * 参数的Node节点,只有一个时转换为JSONObject,多个时为JSONArray,均按数组返回
     */
    private static JSONArray nodes(JSONObject param) {
        // Returns null when the parameter has no Node key, since getJSONArray yields null for a
        // missing key.
        return param.get("Node") instanceof JSONObject ? new JSONArray().fluentAdd(param.get("Node")) : param.getJSONArray("Node");
    }

    /**
     * The literal string "null" counts as missing, so an attribute written as "null" is skipped. "
     * null " is not caught, because the comparison is made on the untrimmed string.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty() || "null".equals(str);
    }
}
