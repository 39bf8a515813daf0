// The page's part of the app: CordovaApp calls these two through javascript: URLs.
function ShowAlert(AppPrompt, DestinationType, ImageURL, DestinationParameter, Place, GameLabel, IsGameEnabled,
        DetailsButton, CancelButton, CampaignName, Id, OSPrompt, Source, Latitude, Longitude, Major, Minor) {
    document.getElementById("campaign").textContent = CampaignName;
    document.getElementById("prompt").textContent = AppPrompt;
    document.getElementById("image").src = ImageURL;
    document.getElementById("details").textContent = DetailsButton;
    document.getElementById("details").onclick = function () { window.location.href = DestinationParameter; };
    document.getElementById("cancel").textContent = CancelButton;
    document.getElementById("cancel").onclick = function () { document.getElementById("alert").hidden = true; };
    document.getElementById("alert").hidden = false;
}

function deviceOrientationChanged(degrees) {
    document.getElementById("orientation").textContent = degrees;
}
