/*
 * Console program that reads JavaScript from standard input, evaluates it with the script engine
 * registered as JavaScript and prints the value it returns.
 */
package com.solronor.util;

import java.util.Scanner;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class JSUtil {
    public static void main(String[] args) throws Exception {
        // 创建脚本引擎管理器
        ScriptEngineManager engineManager = new ScriptEngineManager();

        // 获取 JavaScript 脚本引擎
        ScriptEngine engine = engineManager.getEngineByName("JavaScript");

        // 读取 JavaScript 代码
        Scanner scanner = new Scanner(System.in);
        System.out.print("请输入 JavaScript 代码：");
        // Only one line is read, so a script must fit on a single line.
        String code = scanner.nextLine();

        // 执行 JavaScript 代码
        Object result = engine.eval(code);

        // 输出执行结果
        System.out.println("执行结果：" + result);

    }
}
