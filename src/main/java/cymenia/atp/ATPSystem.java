package cymenia.atp;

/**
 * train protection systems of a route and of a train
 */
public enum ATPSystem {
	PZB, LZB, ETCS2, ETCS3
}
