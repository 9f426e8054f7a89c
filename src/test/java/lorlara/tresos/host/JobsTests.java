package lorlara.tresos.host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the job tests share: reading the statuses of a run and varying a description.
 */
final class JobsTests
{
  private JobsTests()
  {
  }

  /**
   * @return whether the run reported a status with the code (or severity and code) whose line holds every part
   */
  static boolean hasStatus(Launcher.Run run, String code, String... parts)
  {
    // A code matches only at the line start or after a space, and only with its colon, so "X_3"
    // never matches "X_31:".
    return run.statusLines().stream().anyMatch(l -> (l.startsWith(code + ":") || l.contains(" " + code + ":"))
      && Arrays.stream(parts).allMatch(l::contains));
  }

  /**
   * @return a copy of the description in dir, with the lines added at its end
   */
  static Path withLines(Path dir, Path description, String... lines) throws Exception
  {
    List<String> text = new ArrayList<>(Files.readAllLines(description));
    text.addAll(Arrays.asList(lines));
    // The copy keeps the original file name, so dir must differ from the folder of the description
    // or the original is overwritten.
    return Files.write(dir.resolve(description.getFileName()), text);
  }
}
