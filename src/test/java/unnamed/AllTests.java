package unnamed;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The one game started in the headless host serves every test; Exit ends it, so it runs last.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({MenuTest.class, PlayTest.class, BossTest.class, ExitTest.class})
public class AllTests
{
}
