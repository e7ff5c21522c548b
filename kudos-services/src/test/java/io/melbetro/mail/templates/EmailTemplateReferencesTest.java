package io.melbetro.mail.templates;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Every {@code io.melbetro.portal.mail.*} reference found in a template is
 * resolved against the current classpath: the test fails on any class that
 * does not exist or on any member that is no longer present in it.
 */
public class EmailTemplateReferencesTest {

  /** {@code io.melbetro.portal.mail.<segment>...<Class> .<member>?} */
  private static final Pattern REFERENCE = Pattern.compile("(io\\.meeds\\.portal\\.mail\\.(?:[a-z]+\\.)*[A-Z][A-Za-z0-9]*)(?:\\.([A-Za-z_][A-Za-z0-9_]*))?");

  @Test
  void testTemplatesNameClassesAndMembersThatExist() throws IOException {
    List<Path> templates = templates();
    // Without this check, a walk that finds no template would let the test pass.
    Assertions.assertFalse(templates.isEmpty(), "No template was found in the repository");

    // Problems are collected so that one run reports every broken reference.
    List<String> unresolved = new ArrayList<>();
    for (Path template : templates) {
      Matcher matcher = REFERENCE.matcher(Files.readString(template, StandardCharsets.UTF_8));
      while (matcher.find()) {
        String problem = resolve(matcher.group(1), matcher.group(2));
        if (problem != null) {
          unresolved.add(template.getFileName() + ": " + matcher.group() + " (" + problem + ')');
        }
      }
    }
    Assertions.assertTrue(unresolved.isEmpty(),
                          "Templates name email classes or members that do not exist: " + unresolved);
  }

  /**
   * Returns null when the reference resolves, otherwise a short reason. Only the first identifier
   * after the class is checked: in io.melbetro.portal.mail.Mail.Outer.x the member is Outer.
   */
  private static String resolve(String className, String member) {
    final Class<?> type;
    try {
      // Class.forName also initializes the class, so a class that exists but whose dependencies or
      // static initializer fail throws a LinkageError and is reported as missing too.
      type = Class.forName(className);
    } catch (ClassNotFoundException | LinkageError e) {
      return "no such class";
    }
    if (member == null) {
      return null;
    }
    // getMethods and getFields see public members only, inherited ones included; matching on name
    // alone accepts any overload.
    for (Method method : type.getMethods()) {
      if (method.getName().equals(member)) {
        return null;
      }
    }
    for (Field field : type.getFields()) {
      if (field.getName().equals(member)) {
        return null;
      }
    }
    // A nested class is referenced the same way as a member
    for (Class<?> nested : type.getClasses()) {
      if (nested.getSimpleName().equals(member)) {
        return null;
      }
    }
    return "no such public member";
  }

  private static List<Path> templates() throws IOException {
    // Walk up from the working directory while the parent directory still
    // holds a pom.xml, to search the whole build rather than this module only
    Path root = Paths.get("").toAbsolutePath();
    while (root.getParent() != null && Files.exists(root.getParent().resolve("pom.xml"))) {
      root = root.getParent();
    }
    try (Stream<Path> files = Files.walk(root)) {
      return files.filter(file -> file.toString().endsWith(".gtmpl"))
                  .filter(file -> !file.toString().contains("/target/")
                      && !file.toString().contains("/node_modules/"))
                  .toList();
    }
  }
}
