// Stand-in for jdeferred's org.jdeferred.Promise under a renamed name (jdeferred.Promise = h6.i_2).
package jdeferred;

public interface Promise<D, F, P> extends h6.i_2<D, F, P> {
}
