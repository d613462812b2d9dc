/*
 * Maps a product to the ProductCRM table through ActiveAndroid, so the table name differs from the
 * class name, and TABLE_NAME holds that table name for queries. The fields cover the id, name,
 * reference, description, price, tax, category, a catalogue price text, a text of custom field
 * values and two boolean flags, each behind plain accessors. toString yields the name, so
 * converting a product to a string shows it by name.
 */
package dz.geocontact.logistics.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "ProductCRM",id="_id")
public class Product extends Model
{

	private static final long serialVersionUID = -46639864092807239L;


	public static final String PRODUCT_ID = "productId";
	public static final String NAME = "name";
	public static final String REFERENCE = "reference";
	public static final String DESCRIPTION = "description";
	public static final String TABLE_NAME = "ProductCRM";
	public static final String DEFAULT_IMAGE = "defaultImage";
	public static final String IMG = "img";
	public static final String PRICE_CATALOGUE = "priceCatalogue";

	/**
	 * Unique productId: two saved rows may not share a non-null id.
	 */
	@Column(name = PRODUCT_ID, unique = true)
	private Long productId;
	@Column(name = NAME)
	private String name;
	@Column(name = REFERENCE)
	private String reference;
	@Column(name = DESCRIPTION)
    private String description;
	@Column(name = DEFAULT_IMAGE)
	private String defaultImage;

	/**
	 * Boolean column whose name is written literally as img, the same text the IMG constant holds.
	 */
	@Column(name = "img")
	private boolean img;

	public static final String PRICE = "price";
	/**
	 * Float here, while tva is Double, so arithmetic that mixes the two widens to double.
	 */
	@Column(name=PRICE)
	private Float price;
	public static final String PFVALUE = "productfieldsvalues";
	/**
	 * Raw text of the product's field values, stored without parsing.
	 */
	@Column(name=PFVALUE)
	private String productfieldsvalues;
	public static final String TVA = "tva";
	@Column(name=TVA)
	private Double tva;
	public static final String CATEGORY = "category";
	@Column(name=CATEGORY)
	private String category;


	/**
	 * Catalogue price is kept as text, separately from the numeric price column.
	 */
	@Column(name = PRICE_CATALOGUE)
	private String priceCatalogue;

	public boolean isImg() {
		return img;
	}

	public void setImg(boolean img) {
		this.img = img;
	}

	public String getPriceCatalogue() {
		return priceCatalogue;
	}

	public void setPriceCatalogue(String priceCatalogue) {
		this.priceCatalogue = priceCatalogue;
	}

	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}

	public Double getTva() {
		return tva;
	}
	public void setTva(Double tva) {
		this.tva = tva;
	}

	public String getProductfieldsvalues() {
		return productfieldsvalues;
	}
	public void setProductfieldsvalues(String productfieldsvalues) {
		this.productfieldsvalues = productfieldsvalues;
	}

	public Float getPrice() {
		return price;
	}

	public void setPrice(Float price) {
		this.price = price;
	}



	public String getName()
	{
		return name;
	}
	 
	public void setName(String name)
	{
		this.name = name;
	}

	public Long getProductId()
	{
		return productId;
	}
	 
	public void setProductId(Long productId)
	{
		this.productId = productId;
	}

	public String getReference()
	{
		return reference;
	}
	 
	public void setReference(String reference)
	{
		this.reference = reference;
	}

    public String getDescription()
    {
        return description;
    }
     
    public void setDescription(String description)
    {
        this.description = description;
    }

	/**
	 * Returns name, which is null if it was never set.
	 */
	@Override
	public String toString() {
		return name;
	}

	/**
	 * The annotation may use BAR_CODE before its declaration because it is a compile-time
	 * constant.
	 */
	@Column(name = BAR_CODE)
	private boolean barcode;

	public static final String BAR_CODE = "barcode";
	public boolean isBarcode() {
		return barcode;
	}

	public void setBarcode(boolean barcode) {
		this.barcode = barcode;
	}

	public String getDefaultImage() {
		return defaultImage;
	}

	public void setDefaultImage(String defaultImage) {
		this.defaultImage = defaultImage;
	}
}
