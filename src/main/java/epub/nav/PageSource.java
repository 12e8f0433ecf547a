/*
 * Read-only accessor for one int code; callers compare `getSpread()` against the codes listed
 * below.
 */
package epub.nav;

/**
 * Package-wide layout metadata of a book (PackageParser for OPF books, PageLayoutParser for
 * configuration_pack.json books): the package rendition:spread code (1 unspecified, 2 none,
 * 3 landscape, 4 portrait, 5 both, 6 auto).
 */
public interface PageSource {

  int getSpread();

}
