// The one short example: signs a file through SignPathClient and writes the signed file.
//
// Run: java -cp "target/classes:target/dependency/*" example/SignFile.java BASE_URL ORGANIZATION_ID API_TOKEN TBS_TOKEN INPUT OUTPUT

import io.signpath.signpathclient.SignPathClient;
import io.signpath.signpathclient.SignPathClientSettings;
import io.signpath.signpathclient.SignPathClientSimpleLogger;

import java.io.File;
import java.util.Map;

public class SignFile {
	public static void main(String[] args) throws Exception {
		if (args.length != 6) {
			System.err.println("Usage: SignFile BASE_URL ORGANIZATION_ID API_TOKEN TBS_TOKEN INPUT OUTPUT");
			System.exit(2);
		}

		SignPathClientSimpleLogger logger = new SignPathClientSimpleLogger() {
			@Override
			public void log(String message, Throwable throwable) {
				System.out.println(message);
				throwable.printStackTrace(System.out);
			}

			@Override
			public void log(String message) {
				System.out.println(message);
			}
		};

		// Timeouts in seconds: service unavailable, upload/download, wait for completion; status checks 1 s apart.
		SignPathClientSettings settings = new SignPathClientSettings(60, 60, 120, 1, "SignFileExample/1.0");
		SignPathClient client = new SignPathClient(args[0], logger, settings);

		File output = new File(args[5]);
		String signingRequestId = client.submitSigningRequestAndWaitForSignedArtifact(
			args[2],
			args[3],
			args[1],
			new File(args[4]),
			"example-project",
			"example-signing-policy",
			null,
			output,
			"Signed by the example",
			false,
			Map.of("BuildUrl", "https://ci.example.com/build/1"),
			Map.of("Version", "1.0.0"));

		System.out.println("Signing request id: " + signingRequestId);
		System.out.println("Signed file written to " + output.getAbsolutePath());
	}
}
