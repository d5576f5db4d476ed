/*
 * Holds a created key's public key text, chain list and store name, with equality, hash and text
 * form all built from those three fields.
 */
package app.pagos.ui;

import java.util.List;

public final class CreatedKeyInfo {

    public final String publicKey;
    public final Object chain;
    public final String store;

    /**
     * The list is stored as the same object, not copied, so later edits to it change equals and
     * hashCode. Null arguments are accepted here but make equals and hashCode throw
     * NullPointerException.
     */
    public CreatedKeyInfo(String publicKey, List cadena, String almacen) {
        this.publicKey = publicKey;
        this.chain = cadena;
        this.store = almacen;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CreatedKeyInfo)) {
            return false;
        }
        CreatedKeyInfo creada = (CreatedKeyInfo) obj;
        return this.publicKey.equals(creada.publicKey) && this.chain.equals(creada.chain) && this.store.equals(creada.store);
    }

    @Override
    public final int hashCode() {
        // Computes (publicKey.hashCode * 31 + chain.hashCode) * 31 + store.hashCode. It uses the
        // same three fields as equals, so equal objects hash alike.
        return this.store.hashCode() + ((this.chain.hashCode() + (this.publicKey.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Creada(llavePublica=");
        sb.append(this.publicKey);
        sb.append(", cadena=");
        sb.append(this.chain);
        sb.append(", almacen=");
        return sb.append(this.store).append(")").toString();
    }
}
