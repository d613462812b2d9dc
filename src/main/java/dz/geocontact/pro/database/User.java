package dz.geocontact.pro.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A user of the company, from the server's user list. userId is the server's id, unique.
 */
@Table(name = "User", id = "_id")
public class User extends Model {

	@Column(name = "userId", unique = true)
	private Long userId;

	@Column(name = "username")
	private String username;

	@Column(name = "firstName")
	private String firstName;

	@Column(name = "lastName")
	private String lastName;

	public Long getUserId() {
		return userId;
	}

	/**
	 * The user pickers show the user name.
	 */
	@Override
	public String toString() {
		return username;
	}
}
