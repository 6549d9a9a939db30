package cymenia.parser.railsys7.project;

import java.nio.file.Path;

/**
 * An infrastructure variant of a RailSys 7 network: the folder {@code <network>/<variant>}, whose {@code dat}
 * folder holds one {@code <line>.rsl} file per line.
 */
public class InfrastructureVariant {
	public InfrastructureVariant(Path variantPath) {
		this.variantPath = variantPath;
	}

	/**
	 * @return the folder of the line files
	 */
	public Path getDataPath() {
		return variantPath.resolve("dat");
	}

	private Path variantPath;
}
