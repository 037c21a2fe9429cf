/*
 * Declares the storage operations a DataComponent must provide: transactions begun, joined,
 * committed and rolled back by an int id and a caller string, plus create, define, store and drop
 * calls for tombstones, carpets, containers and items, and raw byte-array shard properties. Only
 * signatures exist here; ordering and failure behaviour belong to the implementations.
 */
package WelraTec;

public interface DataStore extends DataComponent {
	public void beginTransaction(int tran_id, String whom);

	public void joinTransaction(String whom, int tran_id, String sub);

	public void commitTransaction(int tran_id, String whom);

	public void rollbackTransaction(int tran_id, String whom);

	public void dropTombstone(String tombstone_id);

	public void setShardProperties(String shard_id, byte [] custom);

	public void createTombstone(String tombstone_id);

	public void defineCarpet(
			String carpet_id, String meta_data,
			String tombstone,
			int carpet_type_id, String sequence_id,
			int num_values, boolean [] values);

	public void defineContainer(String carpet_id,
			String data_id, byte [] item_values,
		      boolean [] nulls);

	public void storeContainer(
			String shard_id, String data_id,
			byte [] item_values);

	public void dropContainer(String data_id);


	public void defineItem(String data_id, int binding_id,
			int storage_kind, int data_type, int length,
			int scale, int flags, int capacity,
			boolean [] is_variant);

	public void dropItem(String data_id);
}
