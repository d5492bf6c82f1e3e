/*
 * Parses one Java source with JavaParser and returns the name of its first class plus its script
 * dependencies. A dependency is any import whose name starts with one of the given qualifier
 * prefixes. A dependency becomes outer when a field of that type carries the outer annotation;
 * every other one becomes inner. Each call also changes JavaParser's global static configuration.
 */
package com.brivazo.algo.taichi.beans.source.impl.build;

import com.github.javaparser.Range;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.symbolsolver.javaparser.Navigator;
import com.brivazo.algo.taichi.beans.source.impl.exception.InvalidSourceException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

/**
 * @desc 解析java文件
 */
public class JavaSourceParser {

    /**
     * Both lists hold fully qualified import names, and no name appears in both.
     */
    @Getter
    public static class ParserResult {
        private String clazzName;

        private List<String> depOuterClass;
        private List<String> depInnerClass;

        public ParserResult(String clazzName, List<String> depOuterClass, List<String> depInnerClass) {
            this.clazzName = clazzName;
            this.depOuterClass = depOuterClass;
            this.depInnerClass = depInnerClass;
        }

    }

    /**
     * Used when a node has no position, so error messages then report line -1.
     */
    private static Range unknownRange = Range.range(-1, -1, -1, -1);

    public static ParserResult parse(String content, String[] depQualifier, String outerDepAnnotation) throws InvalidSourceException {

        String clazzName = null;
        List<String> depOuterClass = new ArrayList<>();
        List<String> depInnerClass = new ArrayList<>();

        // This configuration is process-wide static state, so it also applies to any other
        // StaticJavaParser use.
        StaticJavaParser.getConfiguration()
                .setPreprocessUnicodeEscapes(true)
                .setCharacterEncoding(StandardCharsets.UTF_8);

        // Syntax errors surface as JavaParser's unchecked ParseProblemException, not as
        // InvalidSourceException.
        CompilationUnit root = StaticJavaParser.parse(content);
        HashMap<String, String> types = new HashMap<>();

        // 取文件中的第一个类定义
        ClassOrInterfaceDeclaration firstClassDeclare = Navigator.demandNodeOfGivenClass(root, ClassOrInterfaceDeclaration.class);
        // For "package a.b; class C" this yields "a.b.C"; the simple name is used only when there
        // is no qualified name.
        clazzName = firstClassDeclare.getFullyQualifiedName().orElse(firstClassDeclare.getNameAsString());

        // 获取所有的import
        NodeList<ImportDeclaration> imports = root.getImports();
        for (ImportDeclaration item : imports) {
            String statement = item.getName().asString();
            // 过滤出所有脚本依赖项目
            if (StringUtils.startsWithAny(statement, depQualifier)) {

                // 一次性导入整个包
                if (item.isAsterisk()) {
                    // Wildcard imports of dependency packages are rejected, because dependencies
                    // are collected one imported class at a time.
                    throw new InvalidSourceException("禁止同时导入多个脚本依赖项！错误代码：" + statement +
                            " 行：" + item.getRange().orElse(unknownRange).begin.line);
                }

                // Maps simple name to full name, for example "Foo" to "x.dep.Foo"; a later import
                // with the same simple name replaces the earlier one.
                types.put(item.getName().getIdentifier(), statement);
            }
        }

        // 获取所有变量，将脚本依赖import和注有OuterDep注解分类
        List<FieldDeclaration> fields = root.findAll(FieldDeclaration.class);
        for (FieldDeclaration field : fields) {
            // Only the first variable's type is checked, compared as written. A qualified type or
            // a generic type such as List<Foo> will not match a simple-name key.
            String type = field.getVariable(0).getType().asString();

            if (types.containsKey(type)) {
                // The annotation is matched by the name as written in the source.
                if (field.getAnnotationByName(outerDepAnnotation).isPresent()) {
                    // 多次声明依赖
                    if (field.getVariables().size() > 1) {
                        throw new InvalidSourceException("禁止一次声明多个脚本依赖！错误代码：" + field.toString() +
                                " 行：" + field.getRange().orElse(unknownRange).begin.line);
                    }

                    // Removing the entry counts the class once as outer, keeps it out of the inner
                    // list, and stops later fields of the same type from matching.
                    depOuterClass.add(types.remove(type));
                }
            }
        }

        // Dependency imports not claimed by an annotated field are treated as inner.
        depInnerClass.addAll(types.values());

        return new ParserResult(clazzName, depOuterClass, depInnerClass);

    }

}
