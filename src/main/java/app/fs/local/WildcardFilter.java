/*
 * Turns the wildcard into a regular expression once, in the constructor, and then matches each
 * file name against the whole expression.
 */
package app.fs.local;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/** Accepts the names matching a Windows search pattern ('*' any run, '?' one character), case-insensitively. */
public class WildcardFilter implements FilenameFilter {
   private final Pattern pattern;

   public WildcardFilter(String wildcard) {
      StringBuilder re = new StringBuilder();
      for (char c : wildcard.toCharArray())
         re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
      pattern = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
   }

   public boolean accept(File dir, String name) {
      // matches() needs the whole name to fit, so "*.txt" rejects "a.txt.bak"; dir is ignored.
      return pattern.matcher(name).matches();
   }
}
