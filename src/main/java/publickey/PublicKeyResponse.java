package publickey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of the public-key URL a QR code or JWT names (fetched by KeyExchangePresenter).
 */
public class PublicKeyResponse {
    @SerializedName("status")
    @Expose
    private String status;

    public String getStatus() {
        return status;
    }
}
